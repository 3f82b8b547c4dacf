/*
 * Loads the icon catalogue from /icons.json into a by-name map, a static per-group JSON listing
 * published to client properties, and a static alias map. It then turns icon strings such as
 * "code:config$code2,RRGGBB@angle#scale" into images. getImage resolves aliases and layers,
 * renders each layer through render (SVG, text or PNG, then rotation and scaling), nests the
 * layers with stack, and caches the PNG bytes with the anchor. init must run, through
 * afterPropertiesSet or the ComponentMap constructor, before rendering, because name lookups
 * depend on the map that build fills.
 */
package org.welvavio.common.imaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.welvavio.base.Nullable;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.Quadruplet;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.base.util.URLRequestProvider;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.ConfiguredIcon;
import org.welvavio.common.model.Icon;
import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.DrawableImage;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.PixelMatrix;
import org.welvavio.compatibility.ResourceProvider;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IconProvider implements InitializingBean {
    /**
     * Static and shared by every instance; each init replaces it with a fresh object before build
     * appends groups into it.
     */
    private static IJSONObject bygroup = null;
    /**
     * Static map from icon name to alias string; it is only ever added to, never cleared, so
     * entries from earlier inits remain.
     */
    private static Map<String, String> aliases = new HashMap<String, String>();

    /**
     * Filled by build from the bundled catalogue; getIcon checks it before falling back to the
     * DAO.
     */
    private Map<String, Icon> byname = new HashMap<String, Icon>();
    @Autowired
    private URLRequestProvider requestProvider;
    @Autowired
    private ImageProvider imageProvider;
    @Autowired
    private SVGProvider svgProvider;
    @Autowired
    private ResourceProvider resourceProvider;
    @Autowired
    private CacheProvider cacheProvider;
    @Autowired
    private ICommonDAO dao;

    public IconProvider() {
    }

    /**
     * Non-Spring path: wires each dependency from the map, then loads the catalogue immediately,
     * since init needs resourceProvider set.
     */
    public IconProvider(ComponentMap components) {
        requestProvider = components.get(URLRequestProvider.class);
        imageProvider = components.get(ImageProvider.class);
        svgProvider = components.get(SVGProvider.class);
        resourceProvider = components.get(ResourceProvider.class);
        cacheProvider = components.get(CacheProvider.class);
        dao = components.get(ICommonDAO.class);
        init();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        init();
    }

    private void init() {
        // Must be reset before build, which appends each icon's JSON to its group array;
        // publishing after build exposes the complete listing.
        bygroup = RuntimeProperties.getJSONProvider().getJSONObject();
        build();
        RuntimeProperties.getClientProperties().put("icons", bygroup);
    }

    private Icon getIcon(String name) {
        Icon icon = byname.get(name);
        if (icon != null) {
            return icon;
        }
        // For prefixed names like "prefix-code", only the part after the first "-" is looked up.
        String iconCode = (name.indexOf("-") > 0) ? name.substring(name.indexOf("-") + 1) : name;

        // A leading "-" at index 0 is not treated as a prefix, so "-abc" is looked up unchanged;
        // the DAO result may be null, which callers replace with "circle".
        return dao.getAccountObject(Icon.class, iconCode);
    }

    public static String reconstruct(String symbol, String color, Integer angle, Float size) {
        String url = "" + symbol;

        if (color != null) {
            url += "," + color.substring(color.indexOf("#") + 1);
        }
        if (angle != null) {
            url += "@" + angle.toString();
        }
        if (size != null) {
            url += "#" + size;
        }
        return url;
    }

    public static Quadruplet<String, String, Integer, Float> deconstruct(String url) {
        Float scaling = null;
        Integer angle = null;
        String color = null;

        // A null string falls back to a red point.
        if (url == null) {
            url = "point,FF0000";
        }

        // A bare seven-character "#RRGGBB" is read as a colored point, because its "#" at index 0
        // would otherwise never be taken as a size marker.
        if (url.startsWith("#") && url.length() == 7) {
            url = "point," + url.substring(1);
        }

        if (url.lastIndexOf("#") > 0) {
            try {
                scaling = Float.parseFloat(url.substring(url.lastIndexOf("#") + 1));
                url = url.substring(0, url.lastIndexOf("#"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (url.lastIndexOf("@") > 0) {
            try {
                angle = Integer.parseInt(url.substring(url.lastIndexOf("@") + 1));
                url = url.substring(0, url.lastIndexOf("@"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // The color comes back with a leading "#" added, which getImage strips again.
        if (url.lastIndexOf(",") > 0) {
            color = "#" + url.substring(url.lastIndexOf(",") + 1);
            url = url.substring(0, url.lastIndexOf(","));
        }

        return new Quadruplet<String, String, Integer, Float>(url, color, angle, scaling);
    }

    /**
     * Resolves the special codes "a" (arrow named by the config) and "c" (icon named directly by
     * the config), falling back to "circle". It then draws the base image and, if needed, rotates
     * and scales it into a square of icon size times the combined scale.
     */
    public DrawableImage render(ConfiguredIcon cfgicon, float scale) {
        Icon icon = cfgicon.getIcon();
        String name = icon.getCode();
        // Combined factor: the icon's own scaling times the caller's scale.
        float scale1 = cfgicon.getScaling() * scale;

        if ("a".equals(name)) {
            name = "arrow" + cfgicon.getConfig();
            icon = getIcon(name);
            if (icon == null) {
                icon = getIcon("circle");
                name = icon.getCode();
            }
            cfgicon = new ConfiguredIcon(icon, null, cfgicon.getColor(), cfgicon.getAngle(), cfgicon.getScaling());
        }
        if ("c".equals(name)) {
            name = cfgicon.getConfig();
            icon = getIcon(name);
            if (icon == null) {
                icon = getIcon("circle");
                name = icon.getCode();
            }
            cfgicon = new ConfiguredIcon(icon, null, cfgicon.getColor(), cfgicon.getAngle(), cfgicon.getScaling());
        }

        DrawableImage base;
        // SVG icons return here directly, because fromSVG already applies the size and angle, so
        // the transform step below is skipped.
        if ("svg".equals(icon.getFormat())) {
            return renderSvgIcon(cfgicon, scale1);
        } else {
            boolean isText = "text".equals(name);
            String defaultColor = "000000";
            if (isText) {
                base = svgProvider.getTextImg(cfgicon.getConfig(), cfgicon.getColor() != null ? cfgicon.getColor() : defaultColor, scale1);
            } else if ("t".equals(name)) {
                // The circle-with-text variant takes an int scale, so a fractional scale1 such as
                // 1.5 is truncated to 1.
                base = svgProvider.getCircleTextImg(cfgicon.getConfig(), cfgicon.getColor() != null ? cfgicon.getColor() : defaultColor, (int) scale1);
            } else {
                base = renderPngIcon(cfgicon, name);
            }
        }

        if (base == null) {
            return null;
        }

        // This is the width in pixels of the final rendered destination icon
        // The source icon will be rotated and scaled to produce this size
        int destSide = (int) (icon.getSize() * scale1);

        int baseLongSide = Math.max(base.getWidth(), base.getHeight());

        // Skips the transform when the size already matches and the angle is within 0.001 of zero,
        // which saves an extra image.
        if (destSide != baseLongSide || Math.abs(cfgicon.getAngle()) > 0.001) {
            float renderScaling = (float) destSide / baseLongSide;
            float radAngle = (float) Math.toRadians(cfgicon.getAngle());

            // Bounding box of the rotated source; at 90 degrees a 20x10 image gives about 10x20.
            float srcRotatedWidth = (float) (Math.abs(Math.cos(radAngle)) * (base.getWidth()) +
                    Math.abs(Math.sin(radAngle)) * (base.getHeight()));
            float srcRotatedHeight = (float) (Math.abs(Math.cos(radAngle)) * (base.getHeight()) +
                    Math.abs(Math.sin(radAngle)) * (base.getWidth()));

            // Centres the rotated image in the square; with destSide 30, a 20x20 base and angle 0,
            // renderScaling is 1.5, and dx = (30 - 20*1.5)/2 = 0.
            int dx = (int) ((destSide - srcRotatedWidth * renderScaling) / 2.0f);
            int dy = (int) ((destSide - srcRotatedHeight * renderScaling) / 2.0f);

            DrawableImage transformed = imageProvider.getDrawable(destSide, destSide);

            transformed.draw(base, false, 1.0f, renderScaling, radAngle, dx, dy);
            // The original base is disposed once it has been drawn into the new image, so only the
            // transformed image is returned.
            base.dispose();
            base = transformed;
        }

        return base;
    }

    /**
     * Obtains the png image for the Icon.  Uses the icon's data bytes if present, else the
     * bundled resource file for the given name.  Colorable icons are recolored.
     */
    private DrawableImage renderPngIcon(ConfiguredIcon cfgicon, String name) {
        // Checks the icon's own bytes first, and only reads the bundled file when there are none.
        Icon icon = cfgicon.getIcon();
        DrawableImage base = null;
        byte[] data = icon.getData();

        if (data != null) {
            base = imageProvider.getDrawable(data);
        } else {
            InputStream stream = null;
            try {
                // Any failure to open or decode leaves base null, so the caller gets null, and the
                // stream is closed in either case.
                stream = resourceProvider.getStream("/images/icons/" + name + ".png");
                base = imageProvider.getDrawable(stream);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(stream);
            }
        }

        // Recolouring runs only on a loaded, colorable icon, and black is used when no color is
        // set.
        if (base != null && icon.isColorable()) {
            base = recolor(base, cfgicon.getColor() != null ? cfgicon.getColor() : "000000");
        }
        return base;
    }

    /**
     * Loads the SVG text from the icon's bytes or the bundled file, then substitutes the fill
     * color before rasterising at icon size times scale. A read failure returns null.
     */
    private DrawableImage renderSvgIcon(ConfiguredIcon cfgIcon, float scale) {
        Icon icon = cfgIcon.getIcon();
        byte[] data = icon.getData();
        if (data == null) {
            InputStream stream = null;
            try {
                String path = "/images/icons/" + icon.getCode() + ".svg";
                stream = resourceProvider.getStream(path);
                data = IOUtils.toByteArray(stream);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                IOUtils.closeQuietly(stream);
            }
        }
        // Decodes with the platform default charset.
        String svg = new String(data);
        // Every occurrence of this literal becomes the requested color only for colorable icons
        // with a color set; all others get black.
        svg = svg.replaceAll("#231f20", icon.isColorable() && cfgIcon.getColor() != null ? "#" + cfgIcon.getColor() : "#000000");

        int size = (int) (icon.getSize() * scale);
        return svgProvider.fromSVG(svg, size, size, cfgIcon.getAngle());
    }

    /**
     * Draws top onto bottom, scaled to fit the bottom icon's target window (fractions x0, y0, x1,
     * y1 of its side, the whole image by default), and returns the modified bottom. Only square
     * bottoms are accepted.
     */
    public DrawableImage stack(DrawableImage bottom, DrawableImage top, Icon bottomIcon) {
        float[] targetWindow = new float[]{0, 0, 1, 1};
        if (bottomIcon.getTarget() != null) {
            targetWindow = bottomIcon.getTarget();
        }

        if (bottom.getWidth() != bottom.getHeight()) {
            throw new UnsupportedOperationException("NYI non-square icons");
        }

        // Window width in pixels; for example, target {0.25, 0.25, 0.75, 0.75}, a 40-pixel bottom
        // and a 20-pixel top give destSize 20, scale 1.0 and offset (10, 10).
        float destSize = (targetWindow[2] - targetWindow[0]) * bottom.getWidth();
        float scale = destSize / top.getWidth();
        bottom.draw(top, scale, (int) (targetWindow[0] * bottom.getWidth()), (int) (targetWindow[1] * bottom.getWidth()));

        return bottom;
    }

    public Pair<DrawableImage, double[]> getImage(String url, float scaling) {
        // The key is built from the string as requested, before normalisation, so "#RRGGBB" and
        // its equivalent "point,RRGGBB" are cached separately.
        String key = "icon-" + scaling + "-" + url;
        Nullable<Serializable> cached = cacheProvider.get(key);
        // A hit rebuilds the image from the stored PNG bytes, or returns null if none were stored,
        // and keeps the stored anchor.
        if (cached != null) {
            SerializablePair<byte[], double[]> pair = (SerializablePair<byte[], double[]>) cached.get();
            return new Pair<DrawableImage, double[]>(pair.getFirst() == null ? null : imageProvider.getDrawable(pair.getFirst()), pair.getSecond());
        }

        if (url.startsWith("#") && url.length() == 7) {
            url = "point," + url.substring(1);
        }

        // Remote icons are fetched and rendered as a centred 24-pixel icon, with the format
        // guessed from the "svg" suffix, and this path returns without caching. A failed fetch
        // leaves the data null.
        if (url.startsWith("http")) {
            Icon icon = new Icon();
            byte[] bytes = null;
            try {
                bytes = requestProvider.getRemoteBytes(url, 0, true);
            } catch (Exception e) {
            }
            icon.setData(bytes);
            icon.setSize(24);
            icon.setFormat(url.endsWith("svg") ? "svg" : "png");
            icon.setAnchor(new double[]{.5, .5});
            return new Pair<DrawableImage, double[]>(render(new ConfiguredIcon(icon, null, null, null, null), scaling), icon.getAnchor());
        }

        // The alias key is the text before the first "," or "#", or else the whole string. A match
        // replaces the entire string, so any color, angle or size in the request gives way to the
        // alias value.
        if (url.contains(",") && aliases.containsKey(url.substring(0, url.indexOf(",")))) {
            url = aliases.get(url.substring(0, url.indexOf(",")));
        } else if (url.contains("#") && aliases.containsKey(url.substring(0, url.indexOf("#")))) {
            url = aliases.get(url.substring(0, url.indexOf("#")));
        } else if (aliases.containsKey(url)) {
            url = aliases.get(url);
        }

        Quadruplet<String, String, Integer, Float> deconstructed = deconstruct(url);
        // "$" separates layers, listed from the innermost to the outermost, and all layers share
        // the color, angle and scaling.
        String[] parts = deconstructed.getFirst().split("\\$");
        String color = deconstructed.getSecond();
        if (color != null) {
            color = color.substring(1);
        }
        ConfiguredIcon[] icons = new ConfiguredIcon[parts.length];

        for (int i=0; i < parts.length; i++) {
            String code = parts[i];
            String config = null;
            // "code:config" splits at the first colon; the config is passed on to render, for
            // example for "a", "c", "text" and "t".
            if (code.indexOf(":") > 0) {
                config = code.substring(code.indexOf(":") + 1);
                code = code.substring(0, code.indexOf(":"));
            }
            Icon icon = getIcon(code);
            if (icon == null) {
                icon = getIcon("circle");
            }
            icons[i] = new ConfiguredIcon(icon, config, color, deconstructed.getThird(), deconstructed.getFourth());
        }

        // The outermost layer keeps its natural size, and each inner layer is sized to the width
        // of the next layer's target window. For example, for "x$y" where y is 32 pixels with
        // target {0.25, 0.25, 0.75, 0.75}, sizes are [16, 32].
        int[] sizes = new int[parts.length];
        sizes[parts.length - 1] = icons[icons.length - 1].getIcon().getSize();
        for (int i=parts.length - 2; i >= 0; i--) {
            float[] target = icons[i+1].getIcon().getTarget();
            sizes[i] = Math.round(sizes[i+1] * (target != null ? (target[2] - target[0]) : 1.0f));
        }

        // Each layer's render scale is its target size over its natural size, times the caller's
        // scaling.
        DrawableImage base = render(icons[0], ((float) sizes[0] / (float) icons[0].getIcon().getSize()) * scaling);
        for (int i=1; i < icons.length; i++) {
            // The image built so far becomes the top, drawn into the next, larger layer, so the
            // last layer ends up as the outer frame.
            base = stack(render(icons[i], ((float) sizes[i] / (float)icons[i].getIcon().getSize()) * scaling), base, icons[i].getIcon());
        }

        // The anchor comes from the outermost layer.
        Pair<DrawableImage, double[]> pair = new Pair<DrawableImage, double[]>(base, icons[icons.length - 1].getIcon().getAnchor());

        // Stores PNG bytes, not the image itself, so the entry is serializable; a null result is
        // cached as null bytes.
        cacheProvider.set("drawable", key, new SerializablePair(base == null ? null : base.write("png"), pair.getSecond()));

        return pair;
    }

	/**
	 * Repaints every pixel in the given RRGGBB color, keeping channel 0 of each pixel and leaving
	 * unchanged the pixels whose channel 0 is below 10 or whose other three channels are all 255.
	 * Any failure returns null.
	 */
	private DrawableImage recolor(DrawableImage target, String rgb) {
		// A missing or short color string falls back to black; a non-hex string still throws from
		// parseInt here, outside the try.
		if(rgb == null || rgb.length() < 6) rgb = "000000";
		int r = Integer.parseInt(rgb.substring(0,2),16);
		int g = Integer.parseInt(rgb.substring(2,4),16);
		int b = Integer.parseInt(rgb.substring(4,6),16);
		try {
			int width = target.getWidth();
			int height = target.getHeight();
			PixelMatrix imgARGB = new PixelMatrix(width, height);
			PixelMatrix targetARGB = target.getMatrix();
			
			for(int x = 0; x < width; x++){
				for(int y = 0; y < height; y++){
					int[] argb = targetARGB.getPixel(x, y);
					if (argb[0] < 10 || (argb[1] == 255 && argb[2] == 255 && argb[3] == 255)) {
						imgARGB.setPixel(x, y, argb);
					} else {
						imgARGB.setPixel(x, y, new int[] {argb[0], r, g, b});
					}
				}
			}
			DrawableImage image = imageProvider.getDrawable(width, height);
			image.setMatrix(imgARGB);
			return image;
		} catch(Exception e) {
			return null;
		}
	}

    /**
     * Reads /icons.json as an object that maps group names to arrays of icon definitions. Each
     * icon is registered by name, appended to its group's client listing, and has its alias
     * recorded.
     */
    private void build() {
        IJSONObject groups = RuntimeProperties.getJSONProvider().getJSONObject(resourceProvider.getString("/icons.json"));
        Icon icon;
        for (String groupName : groups.keySet()) {
            IJSONArray group = groups.getJSONArray(groupName);
            for (int i=0; i < group.size(); i++) {
                IJSONObject iconJson = group.getJSONObject(i);
                if (iconJson != null) {
                    String name = iconJson.getString("icon");
                    // Defaults: size 20, format png, not colorable, not rotatable, anchor at the
                    // centre, and no target window.
                    int size = iconJson.getInteger("size", 20);
                    String format = iconJson.getString("format", "png");
                    String title = iconJson.getString("title");
                    boolean colorable = iconJson.getBoolean("colorable", false);
                    boolean rotatable = iconJson.getBoolean("rotatable", false);
                    float[] anchor = new float[]{.5f, .5f};
                    float[] target = null;
                    if(iconJson.has("anchor", true)) {
                        IJSONArray anchorArray = iconJson.getJSONArray("anchor");
                        anchor[0] = anchorArray.getFloat(0);
                        anchor[1] = anchorArray.getFloat(1);
                    }
                    if(iconJson.has("target", true)) {
                        IJSONArray targetArray = iconJson.getJSONArray("target");
                        target = new float[]{0f, 0f, 1f, 1f};
                        target[0] = targetArray.getFloat(0);
                        target[1] = targetArray.getFloat(1);
                        target[2] = targetArray.getFloat(2);
                        target[3] = targetArray.getFloat(3);
                    }
                    icon = new Icon(name, title, size, rotatable, colorable, anchor[0], anchor[1], format, target);
                    // A name repeated across groups replaces the earlier map entry, while both
                    // entries stay in the group listing.
                    byname.put(name, icon);
                    // The group array is created on first use, so groups appear in the listing
                    // only when they hold at least one valid icon.
                    if(!bygroup.has(groupName, true)) bygroup.put(groupName, RuntimeProperties.getJSONProvider().getJSONArray());
                    bygroup.getJSONArray(groupName).add(icon.toJSONProperties());

                    String alias = iconJson.getString("alias");
                    if (alias != null) {
                        aliases.put(name, alias);
                    }
                }
            }
        }
    }

	/**
	 * Holds the PNG bytes and anchor as a cache value; it is Serializable because the cache hands
	 * values back as Serializable.
	 */
	private static class SerializablePair<T, U> implements Serializable {
		private T first;
		private U second;

		SerializablePair(T first, U second) {
			this.first = first;
			this.second = second;
		}

		public T getFirst() {
			return first;
		}

		public void setFirst(T first) {
			this.first = first;
		}

		public U getSecond() {
			return second;
		}

		public void setSecond(U second) {
			this.second = second;
		}
	}
}
