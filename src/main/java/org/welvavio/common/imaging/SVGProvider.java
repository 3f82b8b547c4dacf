/*
 * Renders SVG markup into DrawableImage objects through an ImageProvider, and builds some of that
 * markup itself: path outlines, text badges and line-pattern previews. Every SVG string reaches
 * the provider through fromSVG, which can wrap the markup in a rotation first. Pattern previews
 * flow from fromSVGPattern through getSVGGroupPoints, which uses resample to place sprite
 * positions along a fixed segment, and through fromSVGPath, which uses prepSVGPath to size and
 * shift each sprite. The only state is the ImageProvider, which must be set before any render
 * call.
 */
package org.welvavio.common.imaging;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.welvavio.base.util.Triplet;
import org.welvavio.compatibility.DrawableImage;
import org.welvavio.compatibility.ImageProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SVGProvider {

	@Autowired
	private ImageProvider imageProvider;
	
	/**
	 * Used by the container, which then fills imageProvider by field injection.
	 */
	public SVGProvider() {
	}
	
	/**
	 * Lets callers supply the provider directly, without the container.
	 */
	public SVGProvider(ImageProvider imageProvider) {
		this.imageProvider = imageProvider;
	}

    public DrawableImage fromSVG(String svg, int width, int height, float angle) {
				
    	// Rotation applies only when the angle is beyond a small tolerance and the root tag has a
    	// viewBox made of digits and spaces; otherwise the markup goes to the provider unchanged.
    	if (Math.abs(angle) > .001) {
	    	Pattern findViewBox = Pattern.compile("^<svg[^>]+(viewBox=\"[0-9 ]+\")");
	    	Matcher viewBoxMatcher = findViewBox.matcher(svg);
    		if (viewBoxMatcher.find()) {
		    	String outerSizeSvg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + width + "px\" height=\"" + height + "px\">";
		    	String transformG = "<g transform=\"rotate(" + angle + " " + (width/2) + " " + (height/2) + ")\">";
    			// The original markup is nested inside an inner svg of the target size with the
    			// copied viewBox, so it scales to fit, and the group rotates it about the center;
    			// for example, width 40 and height 20 rotate it around (20 10).
    			svg = outerSizeSvg + transformG + "<svg width=\"" + width + "\" height=\"" + height + "\" " + viewBoxMatcher.group(1) + ">" + svg + "</svg></g></svg>";
    		}
    	}
    	DrawableImage image = imageProvider.fromSVG(svg, width, height);
    	return image;
    }
    
    protected Triplet<Integer,Integer,String> prepSVGPath(String path, String color, int strokeWidth) {
		// Bounds start at zero, so the origin always lies inside the box.
		int[] max = new int[] {0,0};
		int[] min = new int[] {0,0};
    	// Tokens that are not integers, including the empty ones between separators, are skipped
    	// without advancing the toggle, so the parsed values alternate x, y.
    	String[] numbers = path.split("[A-Z\\s]");
    	int xy = 0;
    	for(String number : numbers) {
    		try {
    			int coord = Integer.parseInt(number);
    			min[xy] = Math.min(min[xy], coord);
    			max[xy] = Math.max(max[xy], coord);
    			xy = (xy + 1) % 2;
    		} catch (Exception e) {}
    	}
    	// Adds a leading '#' if the color lacks one.
    	if (color.indexOf("#") != 0) {
    		color = "#" + color;
    	}
		// Translating by the negated minimum brings negative coordinates into view; for example,
		// "M-4 2 L6 -3" gives extents 10 by 5 and translate(4 3). Each axis of the document is at
		// least strokeWidth.
		String str = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" +  Math.max((max[0] - min[0]),strokeWidth) + "px\" height=\"" + Math.max((max[1] - min[1]),strokeWidth) + 
		             "px\"><path transform=\"translate(" + min[0]*-1 + " " + min[1]*-1 + ")\" style=\"stroke:" + color + ";stroke-width:" + strokeWidth + 
		             ";fill:" + color + ";fill-opacity:1\" d=\"" + path + "\"/></svg>";
    	return new Triplet<Integer,Integer,String>(max[0] - min[0], max[1] - min[1], str);
    }

    /**
     * Walks the polyline and emits [x, y, angle] points, the first at arc length px_offset and
     * then one every px_repeat. The angle is 90 minus the segment direction in degrees, truncated.
     * At least two vertices are required.
     */
    protected List<int[]> resample(int[] xPoints, int[] yPoints, int px_offset, int px_repeat) {
    	int s_index = 1;
    	float leg = 0;
		double[] rpt = new double[] { xPoints[0], yPoints[0] };
		double rotation = 90 - (Math.atan2(yPoints[1] - yPoints[0], xPoints[1]-xPoints[0]) * 180D) / Math.PI;
    	ArrayList<int[]> resampled = new ArrayList<int[]>();
    	// A zero offset emits the start vertex itself, angled along the first segment.
    	if (px_offset == 0) {
    		resampled.add(new int[] { (int)rpt[0], (int)rpt[1], (int)rotation });
    	} else {    		
        	// If px_offset exceeds the line's length, this loop uses up every vertex and the
        	// result is empty.
        	while(s_index < xPoints.length && resampled.size() == 0) {
    			int[] next = new int[] { xPoints[s_index], yPoints[s_index] };
    			double d = Math.sqrt(Math.pow(rpt[0] - next[0],2) + Math.pow(rpt[1] - next[1],2));
    			if (leg + d < px_offset) {
    				leg += d;
    				rpt = new double[] { xPoints[s_index], yPoints[s_index] };
    				s_index += 1;
    			} else {
    				double ratio = (px_offset - leg)/d;
    				double rotation1 = 90 - (Math.atan2(yPoints[s_index] - rpt[1], xPoints[s_index]-rpt[0]) * 180D) / Math.PI;
    				// The interpolated point becomes the new start without advancing s_index, so
    				// the rest of the same segment is measured from it.
    				rpt = new double[] { rpt[0] * (1 - ratio) + xPoints[s_index] * ratio, rpt[1] * (1-ratio) + yPoints[s_index] * ratio };
    				resampled.add(new int[] { (int)rpt[0], (int)rpt[1], (int)rotation1 });
    				leg = 0;
    			}
        	}
    	}
    	// On the segment from (30,152) to (30,8), offset 10 and repeat 40 give points at y 142,
    	// 102, 62 and 22, all with angle 180; the last 14 pixels add no point.
    	while(s_index < xPoints.length) {
			int[] next = new int[] { xPoints[s_index], yPoints[s_index] };
			double d = Math.sqrt(Math.pow(rpt[0] - next[0],2) + Math.pow(rpt[1] - next[1],2));
			if (leg + d < px_repeat) {
				leg += d;
				rpt = new double[] { xPoints[s_index], yPoints[s_index] };
				s_index += 1;
				if (s_index >= xPoints.length) {
					return resampled;
				}
			} else {
				double ratio = (px_repeat - leg)/d;
				double rotation1 = 90 - (Math.atan2(yPoints[s_index] - rpt[1], xPoints[s_index]-rpt[0]) * 180D) / Math.PI;
				rpt = new double[] { rpt[0] * (1 - ratio) + xPoints[s_index] * ratio, rpt[1] * (1-ratio) + yPoints[s_index] * ratio };
				resampled.add(new int[] { (int)rpt[0], (int)rpt[1], (int)rotation1 });
				leg = 0;
			}
    	}
    	return resampled;
    }
    
    /**
     * Expects "path,offset,repeat". The -1 limit keeps empty trailing fields, and both commas must
     * be present.
     */
    protected List<int[]> getSVGGroupPoints(String group) {
    	String[] parts = group.split(",", -1);
		String path = parts[0];
		String offset = parts[1];
		if(offset == null || offset.length() == 0) offset = "0";
		String repeat = parts[2];
		if(repeat == null || repeat.length() == 0) repeat = "1000";
				
		int[] max = new int[] {0,0};
		int[] min = new int[] {0,0};
    	String[] numbers = path.split("[A-Z\\s]");
    	int xy = 0;
    	for(String number : numbers) {
    		try {
    			int coord = Integer.parseInt(number);
    			min[xy] = Math.min(min[xy], coord);
    			max[xy] = Math.max(max[xy], coord);
    			xy = (xy + 1) % 2;
    		} catch (Exception e) {}
    	}

    	List<int[]> points;
		// "100%" yields a single point at the segment's far end.
		if ("100%".equals(offset)) {
			points = new ArrayList<int[]>();
			points.add(new int[] { 30, 8, 0});
		} else {
    		// pattern offset and repeat are doubled to get pixels
			int px_offset = Integer.parseInt(offset) * 2;
    		int px_repeat = Integer.parseInt(repeat) * 2; 			
			// Positions are laid along a fixed vertical segment running from y 152 up to y 8.
			points = resample(new int[] { 30, 30 }, new int[] { 152, 8 } , px_offset, px_repeat);
		}
		
		int weight = 2;
		float px_multiplier = 2f;
		
		// Shifts each point by twice the path's negative minimum on that axis, or by -2 when the
		// minimum is zero; for example, a min x of -4 moves x by -8. Angles are left as they are.
		for(int[]point : points) {
			point[0] = (int)(point[0] + px_multiplier*(min[0] < 0 ? min[0] : -(weight)/2));
			point[1] = (int)(point[1] + px_multiplier*(min[1] < 0 ? min[1] : -(weight)/2));
		}
		return points;
    }
    
    /**
     * The image is the path extents, each raised to at least strokeWidth, drawn without rotation.
     */
    public DrawableImage fromSVGPath(String path, String color, int strokeWidth) {
    	Triplet<Integer,Integer,String> triplet = prepSVGPath(path, color, strokeWidth);
    	return fromSVG(triplet.getThird(), Math.max(triplet.getFirst(),strokeWidth), Math.max(triplet.getSecond(),strokeWidth), 0);
    }
	
	/**
	 * Builds a 160 by 60 preview: an optional horizontal baseline, then the path sprite of each
	 * ';'-separated group stamped at its resampled positions.
	 */
	public DrawableImage fromSVGPattern(String pattern) {
		DrawableImage result = imageProvider.getDrawable(160, 60);
		boolean draw_line = true;
		if (pattern != null && pattern.length() > 0 && !"solid".equals(pattern)) {
			String[] first = pattern.split(";")[0].split(",");
			// A fourth field of "F" in the first group turns off the baseline.
			if (first.length > 3 && "F".equals(first[3])) {
				draw_line = false;
			}
		}
		
		if (draw_line) result.drawLine(8, 30, 152, 30, 2f, new int[] { 255, 0, 0, 0 });
		if (pattern == null || pattern.length() == 0 || "solid".equals(pattern)) return result;
		
		String[] groups = pattern.split(";");

		for(String group : groups) {	    	    	
			List<int[]> points = getSVGGroupPoints(group);
			// sprites are drawn at twice their path size
			int px_multiplier = 2;
			DrawableImage sprite = fromSVGPath(group.split(",")[0], "#000000", 2);
			int targetWidth = px_multiplier*sprite.getHeight();
			for(int[] point : points) {
				// The resampled y becomes a horizontal position counted from the right edge less
				// targetWidth, so y 142 gives 18 minus targetWidth, and the resampled x becomes
				// the vertical position.
				result.draw(sprite, false, 1f, px_multiplier, (float)Math.PI/2, 160 - point[1] - targetWidth, point[0]);
			}	     		
		}	
		return result;
    }
	
	public DrawableImage getTextImg(String letter, String color, float scaling) {
		if(letter == null) letter = "";
		
    	// '#' is always prepended, so color must come without one. A single character gets a
    	// larger font and a lower baseline than longer text.
    	String svgText = "<svg width=\"20px\" height=\"20px\"><g><text x=\"10px\" y=\"" + (letter.length() == 1 ? 18 : 16) + "px\" text-anchor=\"middle\"" +
    					 " stroke=\"#"+ color + "\" fill=\"#" + color + "\" stroke-width=\"0.5px\" font-size=\"" + (letter.length() == 1 ? 22 : 18) + 
    					 "px\">" + letter + "</text></g></svg>";
    	
    	// The size is truncated; for example, scaling 1.5 gives 30 by 30.
    	return fromSVG(svgText, (int)(scaling*20), (int)(scaling*20), 0);
	}
	
	public DrawableImage getCircleTextImg(String letter, String color, int scaling) {
		// A white circle of radius 9 with a 1px outline in the color, centered in the 20 by 20
		// box, with the letter centered at 10px.
		String svgText = 
		   "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"20px\" height=\"20px\">" +
		   "<g>" + 
				   "<circle style=\"fill:#FFFFFF;stroke:#" + color + ";stroke-width:1px;\" cx=\"10\" cy=\"10\" r=\"9\"></circle>"+	 
				   "<text x=\"10px\" y=\"14px\" text-anchor=\"middle\" stroke=\"#" + color + "\" fill=\"#" + color + "\" stroke-width=\"0.5px\" font-size=\"10px\">" + letter + "</text>" +
		   "</g></svg>";
		return fromSVG(svgText, 20*scaling, 20*scaling, 0);
	}
    	
}
