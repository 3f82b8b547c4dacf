package org.welvavio.common.model;

/**
 * Model class for an icon with some additional information
 */
public class ConfiguredIcon {
    private Icon icon;
    private String config;
    private String color;
    private Integer angle;
    private Float scaling;

    /**
     * Constructor for the ConfiguredIcon object
     * @param icon the icon
     * @param config icon configuration
     * @param color hex value of the color attached to the icon
     * @param angle angle of the icon
     * @param scaling scaling of the icon
     */
    public ConfiguredIcon(Icon icon, String config, String color, Integer angle, Float scaling) {
        this.icon = icon;
        this.config = config;
        this.color = color;
        this.angle = angle;
        this.scaling = scaling;
    }

    public Icon getIcon() {
        return icon;
    }

    public String getConfig() {
        return config;
    }

    public String getColor() {
        return color;
    }

    /**
     * An unset angle reads as 0, so callers never get null.
     */
    public Integer getAngle() {
        if (angle == null)
            return 0;
        return angle;
    }

    /**
     * An unset scaling reads as 1, meaning unscaled, so callers never get null.
     */
    public Float getScaling() {
        if (scaling == null)
            return 1f;
        return scaling;
    }

}
