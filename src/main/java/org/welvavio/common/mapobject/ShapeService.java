/*
 * Service for Shape objects, the lines and polygons, with a fixed display label. dedupe removes
 * from one client state the shapes that repeat shapes in another: labels must match as for
 * markers, and their ways must have the same number of points, each within 5 of its partner, with
 * polygons allowed to differ by the closing point.
 */
package org.welvavio.common.mapobject;

import java.util.ArrayList;
import java.util.List;

import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.MapObject;
import org.welvavio.common.model.Shape;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class ShapeService extends GeoMapObjectService<Shape> {

	public ShapeService() {
		super(Shape.class);
	}
	
	public ShapeService(ComponentMap components) {
		super(Shape.class, components);
	}
	
	@Override
	public String getLabel() {
		// Replaces the default "Shapes" label with a fixed display text.
		return "Lines and Polygons";
	}
	
	@Override
	public int dedupe(ClientState removeFrom, ClientState checkAgainst) {
	
		List<MapObject> dupes = new ArrayList<MapObject>();
		for (MapObject againstItem : checkAgainst.get("Shape")) {
			Shape against = (Shape) againstItem;
			for (MapObject fromItem : removeFrom.get("Shape")) {
				Shape from = (Shape) fromItem;
				// Labels match when either is null or the other shape's label starts with this
				// one's, ignoring case.
				if (against.getLabel() == null || from.getLabel() == null || against.getLabel().toUpperCase().startsWith(from.getLabel().toUpperCase())) {
					if (areDuplicates(against.getWay(), from.getWay())) {
						if (dupes.contains(from)) continue;
						dupes.add(from);
					}
				}
			}			
		}
		removeFrom.remove("Shape", dupes);
		return dupes.size();
	}

}
