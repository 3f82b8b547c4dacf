/*
 * Tile layer value with an id, a label and resolution strings set by the constructor; the
 * resolutions array is stored and returned without copying.
 */
package org.welvavio.mobile.model;

public class TileLayer {
    private String id;
    private String label;
    private String[] resolutions;

    public TileLayer(String id, String label, String[] resolutions){
        this.id = id;
        this.label = label;
        this.resolutions = resolutions;
    }

    public String getId() { return id; }
    public String getLabel() { return label; }
    public String[] getResolutions() { return resolutions; }
}
