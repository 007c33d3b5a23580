/*
 * Unpacks a zipped map package into a base directory and builds a MapBundle from the project.xml
 * found there, one MapLevel per floor with its background tiles and control points. The expected
 * order is decompress() first, which reads the stream given at construction, then parse(), which
 * reads only files under the base directory. While points are parsed, two instance flags record
 * whether any point lacks links and whether any linkable point exists; parse() combines them into
 * the bundle's routable flag. Sibling ids become point references only after every floor has been
 * read.
 */
package com.lornelix.map;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MapBundleParser {
	
	/**
	 * Size of the one byte buffer that decompress reuses for every zip entry.
	 */
	private static final int BUFFER_SIZE = 4096;
	
	private static final String STORE_ID_TAG = "storeid";	
	private static final String FLOORS_TAG = "floors";
	private static final String FLOOR_TAG = "floor";
	private static final String LEVEL_ATTR = "level";
	private static final String NORTH_ORIENTATION_TAG = "north-orientation";		
	private static final String BACKGROUND_IMAGE_TAG = "background-image";
	private static final String WIDTH_ATTR = "width";
	private static final String HEIGHT_ATTR = "height";
	
	private static final String CONTROL_POINTS_TAG = "control-points";
	private static final String POINT_TAG = "point";
	private static final String TYPE_ATTR = "type";
	private static final String ID_ATTR = "id";
	private static final String X_ATTR = "x";
	private static final String Y_ATTR = "y";
	private static final String SUBLOC_ID_ATTR = "sublocid";
	private static final String LOC_ID_ATTR = "locid";
	private static final String ENTRANCE_ATTR = "entrance";
	private static final String EXIT_ATTR = "exit";
	
	private static final String SIBLINGS_TAG = "siblings";
	private static final String SIBLING_TAG = "sibling";
	private static final String SIBLING_ID_ATTR = "id";
	
	private static final String COUNTERPARTS_TAG = "counterparts";
    private static final String COUNTERPART_TAG = "counterpart";
    private static final String COUNTERPART_ID_ATTR = "id";
	
    private static final String TRUE_VALUE = "true";
    
	/**
	 * Set by parsePoint when a point of a known type other than sub-location entrance has neither
	 * siblings nor counterparts and is not exit-only; once true it stays true for the rest of the
	 * parse.
	 */
	private boolean missingLinks = false;
	/**
	 * Set by parsePoint for any point of a known type other than sub-location entrance; a bundle
	 * with none of these is never routable.
	 */
	private boolean hasLinkablePoints = false;	
	
	/**
	 * Read only by decompress; parse never touches it.
	 */
	private InputStream inputStream;
	private File baseDir;
	
	public MapBundleParser(InputStream input, File baseDrectory) {
		super();
		inputStream = input;
		baseDir = baseDrectory;
	}
	
	/**
	 * Opens the package file here; the stream is closed when decompress has run through every
	 * entry.
	 */
	public MapBundleParser(File mapPackage, File baseDrectory) throws IOException {
		this(new FileInputStream(mapPackage), baseDrectory);
	}
	
	/**
	 * Builds a new bundle on each call; XML parser setup and parse errors are rethrown as
	 * IOException carrying only the original message, after the stack trace is printed.
	 */
	public MapBundle parse() throws IOException {
		try {
			
			// Reset so that a previous parse cannot mark this bundle as routable or not.
			missingLinks = false;
			hasLinkablePoints = false;
			
			MapBundle bundle = parseBundle();
			// Routable needs at least one linkable point and no unlinked one: a floor holding only
			// sub-location entrances leaves hasLinkablePoints false, so the bundle is not routable
			// even though no links are missing.
			boolean routeable = !missingLinks && hasLinkablePoints;
			bundle.setRoutable(routeable);
			
		    return bundle;
		} catch (ParserConfigurationException ex) {
			ex.printStackTrace();
			throw new IOException(ex.getMessage());
		} catch (SAXException ex) {
			ex.printStackTrace();
			throw new IOException(ex.getMessage());
		}
	}
	
	/**
	 * Writes every zip entry to a file of the same relative name under baseDir, creating parent
	 * directories as needed and overwriting existing files.
	 */
	public void decompress() throws IOException, FileNotFoundException {
		byte[] buffer = new byte[BUFFER_SIZE];
				
		ZipInputStream zis = new ZipInputStream(inputStream);
		ZipEntry entry = zis.getNextEntry();
		while (null != entry) {
			File file = new File(baseDir, entry.getName());
			// keep every entry inside the target directory
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Canonical paths resolve ".." and links, so an entry named "../x.xml" lands beside
			// baseDir rather than under it and fails here; the separator suffix also stops a
			// sibling directory such as "maps2" from passing as a child of "maps".
			if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
				throw new IOException("entry outside of target directory: " + entry.getName());
			}
			if (entry.isDirectory()) {
				mkdirs(file);
			} else {
				// A file entry may come before its directory entry, or without one, so its parent
				// is created here too.
				mkdirs(file.getParentFile());
				OutputStream output = new FileOutputStream(file);
				// The try/finally closes each output file even when copying fails.
				try {
					copyStream(zis, output, buffer);
				} finally {
					output.close();
				}
			}

			entry = zis.getNextEntry();
		}

		zis.close();		
	}
	
	/**
	 * Copies until read returns a non-positive count; on a ZipInputStream that marks the end of
	 * the current entry, not of the archive, so the next getNextEntry can go on.
	 */
	private static void copyStream(InputStream input, OutputStream output, byte[] buffer)
		throws IOException {
		int size = input.read(buffer);
		int total = 0;
		while (size > 0) {
			total += size;
			output.write(buffer, 0, size);
			size = input.read(buffer);
		}	
	}
	
    /**
     * Succeeds when the path already exists, even as a plain file, and throws only when it is
     * missing and cannot be created.
     */
    public static void mkdirs(File file) throws IOException {
        if (!file.exists() && !file.mkdirs()) {
            throw new IOException("can not create " + file.getAbsolutePath());
        }
    }
	
	/**
	 * Reads project.xml from baseDir, or default/project.xml when that is absent, and builds the
	 * bundle from its root element.
	 */
	private MapBundle parseBundle() throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// keep external entities out of the map description
		try {
			// These features stop the parser from fetching external entities or DTDs named in the
			// document; if the factory rejects one, the rest of this block is skipped and parsing
			// goes on with its defaults.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException ex) {
			// the platform parser does not support these features
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
	
		// load project data
		Document doc;
		File projectFile = new File(baseDir, "project.xml");
		
		if (projectFile.exists()) {
			doc = db.parse(projectFile);
		} else {
			File defaultProjectFile = new File(baseDir, "default/project.xml");
			doc = db.parse(defaultProjectFile);
		}
		
		// Normalizing merges adjacent text nodes, so reads that take only the first child, such as
		// the store id, see the whole text.
		doc.getDocumentElement().normalize();
	
		MapBundle bundle = new MapBundle();
		
		Element root = doc.getDocumentElement();
		// The root's version attribute must hold a number such as 1.5.
		float projectVersion = Float.parseFloat(root.getAttribute("version"));
		bundle.setVersion(projectVersion);
		bundle.setId(parseStoreId(root));
			
		if (bundle.getId() == -1) {
			// no store id: use a single default level
			MapLevel level = new MapLevel();
			// The fixed 614 by 576 size is used both for the level and for the tile source built
			// from default/default.png.
			level.setSize(614, 576);
			
	        String imageDir = baseDir.getPath();
	        String imageFile = new File(imageDir, "default/default.png").getPath();			
	        MapContainer tileSource = SlicedImageLoader.createTileSource(imageFile, 614, 576);
	        
	        level.setTileSource(tileSource);
	        
	        level.setName("default/default.png");
	        level.setFloor(1);
	        bundle.addLevel(level);
		} else {
	        // Only the first floors element is read, and each floor element beneath it, in
	        // document order, becomes one level.
	        Element floorsNode = (Element) root.getElementsByTagName(FLOORS_TAG).item(0);
		
			NodeList floors = floorsNode.getElementsByTagName(FLOOR_TAG);
			
			for (int i = 0; i < floors.getLength(); ++i) {
				Element node = (Element) floors.item(i);
				bundle.addLevel(parseFloor(node));
			}
		}
		
		// Sibling ids are resolved through the whole bundle, so this runs only after every level
		// is added; a point may then refer to one parsed on a later floor.
		for (int curLevel = 0; curLevel < bundle.getLevelCount(); ++curLevel) {
			for (MapPoint point : bundle.getLevel(curLevel).getPoints()) {
				point.linkSiblings(bundle);
			}
		}
		
		return bundle;
	}
	
	/**
	 * Takes the first storeid element's first child text as a comma-separated list and returns its
	 * first non-empty entry: "12,34" gives 12, while a missing element or empty text leaves ids
	 * empty, which splits into one empty piece, is filtered out and gives -1.
	 */
	private int parseStoreId(Element parentElement) {
		NodeList elements = parentElement.getElementsByTagName(STORE_ID_TAG);
		
		String ids = "";
		try{
			if(elements.getLength() > 0){
				Element storeIdNode = (Element) elements.item(0);
				ids = storeIdNode.getChildNodes().item(0).getNodeValue();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		String[] storeIds = ids.split(",");
		List<Integer> storeIdLst = new LinkedList<Integer>();
		for(int i =0;i < storeIds.length; i ++){
			if(storeIds[i] != null && !storeIds[i].equalsIgnoreCase(""))
				storeIdLst.add(Integer.valueOf(storeIds[i]));
		}
		if(storeIdLst.size() > 0)
			return storeIdLst.get(0);
		else
			return -1;
	}
	
	/**
	 * The floor number must be set before parseBackground, because the sliced tile directory is
	 * named after it.
	 */
	private MapLevel parseFloor(Element floorElement) {
		MapLevel level = new MapLevel();
		int floor = Integer.valueOf(floorElement.getAttribute(LEVEL_ATTR));
		level.setFloor(floor);		
		
		parseBackground(floorElement, level);
		
		parseControlPoints(floorElement, level);
		
		return level;
	}
	
	/**
	 * Reads the first background-image and the first north-orientation element of the floor; when
	 * either is absent, that part of the level is left unchanged.
	 */
	private void parseBackground(Element floorElement, MapLevel level) {
		// background
		Element bgNode = (Element) floorElement.getElementsByTagName(BACKGROUND_IMAGE_TAG).item(0);
		if (bgNode != null) {
			String widthStr = bgNode.getAttribute(WIDTH_ATTR);
			String heightStr = bgNode.getAttribute(HEIGHT_ATTR);
			// The trimmed text is the image path relative to baseDir and also becomes the level
			// name.
			String imageSource = (String)getNodeText(bgNode);
			level.setName(imageSource);
			if (null != widthStr && null != heightStr) {
				float width = Float.valueOf(widthStr);
				float height = Float.valueOf(heightStr);
				level.setSize(width, height);
		        
		        // Pre-sliced tiles in a directory named after the floor are tried first, e.g.
		        // baseDir/level_2 for floor 2; only when that returns null is a tile source built
		        // from the single background image, with width and height truncated to int for
		        // both.
		        MapContainer container = SlicedImageLoader.loadSlicedMap(new File(baseDir, "level_" + level.getFloor()).getPath(), (int)width, (int)height);
		        if (null == container) {
		        	container = SlicedImageLoader.createTileSource(new File(baseDir, imageSource).getPath(), (int)width, (int)height);	
		        }
				
		        level.setTileSource(container);
			}
		}
		
		// north orientation
		Element northNode = (Element) floorElement.getElementsByTagName(NORTH_ORIENTATION_TAG).item(0);
		// The element's text is parsed as a float and passed to setScale.
		if (northNode != null) {
			String nodeText = (String)getNodeText(northNode);
			level.setScale(Float.valueOf(nodeText));
		}
	}
	
	/**
	 * Concatenates the element's text and CDATA children and returns the result trimmed; as soon
	 * as an element child is met it returns that node instead and drops any text gathered so far.
	 */
	private Object getNodeText(Element elt) {
		NodeList child = elt.getChildNodes();
		StringBuffer text = new StringBuffer();

		for (int i = 0; i < child.getLength(); i++) {
			Node item = child.item(i);
			switch (item.getNodeType()) {
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				text.append(item.getNodeValue());
				break;
			case Node.ELEMENT_NODE:
				return item;
			}
		}

		return text.toString().trim();
	}
	
	/**
	 * Only the first control-points element of the floor is read; every point element beneath it
	 * is parsed, and those of unknown type are skipped.
	 */
	private void parseControlPoints(Element floorElement, MapLevel level) {
		NodeList controlPoints = floorElement.getElementsByTagName(CONTROL_POINTS_TAG);
		if (controlPoints.getLength() > 0) {
			Element controlPointsNode = (Element) controlPoints.item(0);
			NodeList points = controlPointsNode.getElementsByTagName(POINT_TAG);
		
			for (int i = 0; i < points.getLength(); ++i) {
				MapPoint point = parsePoint((Element) points.item(i), level.getFloor());
				if (point != null) {
					level.addPoint(point);
				}
			}
		}
	}
	
	/**
	 * Builds a point for the given floor, or returns null when the type attribute is missing or
	 * not a known name; the id is parsed even then, so it must be numeric for every point.
	 */
	private MapPoint parsePoint(Element pointElement, int level) {
		MapPoint point = null;
		MapPoint.PointType type = parsePointType(pointElement.getAttribute(TYPE_ATTR));
		int id = Integer.valueOf(pointElement.getAttribute(ID_ATTR));
		
		if (type != MapPoint.PointType.UNKNOWN) {
			String xAtr = pointElement.getAttribute(X_ATTR);
			String yAtr = pointElement.getAttribute(Y_ATTR);
			
			// x and y must be numeric; new Float throws NumberFormatException otherwise.
			float x = new Float(xAtr);
			float y = new Float(yAtr);
			
			List<Integer> sublocIds = new LinkedList<Integer>();
			List<Integer> locIds = new LinkedList<Integer>();
			
			// Location lists are read only for sub-location entrances and stay empty for other
			// types; blank pieces are dropped, so sublocid="3,,5" gives [3, 5].
			if(type == MapPoint.PointType.SUBLOC_ENTRANCE){
				String sublocID = pointElement.getAttribute(SUBLOC_ID_ATTR);
				if(!sublocID.equals("")){
					String[] sublocs = sublocID.split(",");
					
					for(int i =0; i < sublocs.length;i++){
						if(sublocs[i] != null && !sublocs[i].equalsIgnoreCase(""))
							sublocIds.add(Integer.valueOf(sublocs[i]));
					}
				}
				
				String locID = pointElement.getAttribute(LOC_ID_ATTR);
				if(!locID.equals("")){
					String[] locs = locID.split(",");
					
					for(int i =0; i < locs.length;i++){
						if(locs[i] != null && !locs[i].equalsIgnoreCase(""))
							locIds.add(Integer.valueOf(locs[i]));
					}
				}
			}
				
			boolean isEntance = false;
			boolean isExit = false;
			// Entrance and exit flags are read only for mall entrances and count only when the
			// attribute is exactly "true"; every other type keeps both false.
			if(type == MapPoint.PointType.MALL_ENTRANCE){
				String entance = pointElement.getAttribute(ENTRANCE_ATTR);
				String exit = pointElement.getAttribute(EXIT_ATTR);

				if(entance != null && entance.equals(TRUE_VALUE)){
					isEntance = true;	
				}
			
				if(exit != null && exit.equals(TRUE_VALUE)){
					isExit = true;	
				}
			}
			// Only the first siblings element is read; its ids keep document order, duplicates
			// included.
			List<Integer> siblingIds = new LinkedList<Integer>();
			NodeList siblings = pointElement.getElementsByTagName(SIBLINGS_TAG);
			if (siblings.getLength() > 0) {
				Element siblingsNode = (Element) siblings.item(0);
				NodeList siblingsList = siblingsNode.getElementsByTagName(SIBLING_TAG);
				if (siblingsList != null) {
					for (int i = 0; i < siblingsList.getLength(); ++i) {
						Element siblingNode = (Element) siblingsList.item(i);
						siblingIds.add(Integer.valueOf(siblingNode.getAttribute(SIBLING_ID_ATTR)));
					}
				}
			}
			
			// Counterparts follow the same rule, taken from the first counterparts element.
			List<Integer> counterpartIds = new LinkedList<Integer>();
            NodeList counterparts = pointElement.getElementsByTagName(COUNTERPARTS_TAG);
            if (counterparts.getLength() > 0) {
                    Element counterpartsNode = (Element) counterparts.item(0);
                    NodeList counterpartsList = counterpartsNode.getElementsByTagName(COUNTERPART_TAG);
                    if (counterpartsList != null) {
                        for (int i = 0; i < counterpartsList.getLength(); ++i) {
                            Element counterpartNode = (Element) counterpartsList.item(i);
                            counterpartIds.add(Integer.valueOf(counterpartNode.getAttribute(COUNTERPART_ID_ATTR)));
                        }
                    }
            }
			
			// a point without links marks the map as not routable,
			// unless it is an exit-only point or a sub-location entrance
			if (!missingLinks && 
					(	
							(siblingIds.size() == 0 && counterpartIds.size() == 0) &&
							( !isExit || (isExit && isEntance) ) &&
							type != MapPoint.PointType.SUBLOC_ENTRANCE)) {
				// Besides sub-location entrances, only an exit-only mall entrance (exit true,
				// entrance false) may go without links; a mid-point with no siblings and no
				// counterparts sets this, and so does a mall entrance with both flags true.
				missingLinks = true;
			}
			
			// Any known type except sub-location entrance counts as linkable, with or without
			// links.
			if (type != MapPoint.PointType.SUBLOC_ENTRANCE) {
				hasLinkablePoints = true;
			}
			
	        point = new MapPoint(x, y, id, type, sublocIds, locIds, siblingIds, counterpartIds, isEntance, isExit, level);
		}
		
		return point;
	}
	
	/**
	 * Values are matched exactly and case-sensitively, so "Stairs" is unknown.
	 */
	private final class PointTypeNames {
		public static final String SUBLOC_ENTRANCE_TYPE = "sub-loc-entrance";
		public static final String MID_POINT_TYPE = "mid-point";
		public static final String MALL_ENTRANCE_TYPE = "mall-entrance";
		public static final String STAIR_TYPE = "stairs";
		public static final String ONE_WAY_TYPE = "one-way";
	}
	
	/**
	 * A null value, the empty string returned for a missing attribute, or any other text gives
	 * UNKNOWN.
	 */
	private static MapPoint.PointType parsePointType(String typeName) {
		MapPoint.PointType type = MapPoint.PointType.UNKNOWN;
		
		if (null != typeName) {
			if (typeName.equals(PointTypeNames.SUBLOC_ENTRANCE_TYPE)) {
				type = MapPoint.PointType.SUBLOC_ENTRANCE;
			} else if (typeName.equals(PointTypeNames.MID_POINT_TYPE)) {
				type = MapPoint.PointType.MID_POINT;
			} else if (typeName.equals(PointTypeNames.MALL_ENTRANCE_TYPE)){
				type = MapPoint.PointType.MALL_ENTRANCE;
			} else if (typeName.equals(PointTypeNames.STAIR_TYPE)){
				type = MapPoint.PointType.STAIR;
			} else if (typeName.equals(PointTypeNames.ONE_WAY_TYPE)){
				type = MapPoint.PointType.ONE_WAY;
			}
		}
		
		return type;
	}	
}
