package com.quadarix.core;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;
import com.quadarix.livedata.LiveUpdate;
import com.mapspeople.micommon.MIBaseType;
import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MICoordinateBounds;
import com.mapspeople.micommon.MIGeometry;
import com.mapspeople.micommon.MILocation;
import com.mapspeople.micommon.MILocationStatus;
import com.mapspeople.micommon.MITextProperty;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * A class representing a QuadaRix Location and all the relevant properties and metadata.
 */
@SuppressWarnings("ALL")
public class MPLocation implements MPEntity {
    private static final String logTag = "MPLocation";

    /**
     * This order sets the order of the text properties built for the MILocation. A key the builder
     * switch does not handle adds nothing.
     */
    private static final String[] propertyKeys = {
            "name", "floor", "floorName", "building", "venue", "type",
            "description", "externalId", "fields"
    };

    /**
     * Unique location ID
     */
    @SerializedName("id")
    private final String locationId;
    @SerializedName("geometry")
    private MPGeometry geometry;
    @SerializedName("properties")
    private LocationJson properties = new LocationJson();
    /**
     * The restrictions of this location. The field is set by name through reflection in the deserializer.
     */
    @SerializedName("restrictions")
    private String[] f;
    /**
     * -1 means no draw order. getInheritedDrawOrder uses this to skip to the next level.
     */
    private int drawOrder = -1;

    private MPPoint cachedPoint;
    private MILocation miLocation;
    /**
     * Integer.MAX_VALUE means no floor was given.
     */
    private int floorIndex = Integer.MAX_VALUE;
    private boolean infoWindowShown = false;
    private int priority;
    boolean hidden = false;
    boolean excluded = false;
    String displayRuleKey;
    /**
     * Held weakly so a location does not keep its POI type alive.
     */
    private WeakReference poiType = new WeakReference<>(null);
    private MarkerIcon overlayIcon;
    /**
     * The live updates of this location by domain type. The field is set by name through reflection in the deserializer.
     */
    private HashMap r = new HashMap<String, LiveUpdate>();
    private MPIcon icon;


    /**
     * The collision state for this MPLocation object.
     */
    private CollisionType selectionState = CollisionType.NONE;

    /**
     * The id of the location source the location came from.
     */
    private int sourceId;

    /**
     * Sets the id of the location source the location came from.
     */
    void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    /**
     * The colour that tells this location apart from the others of its source.
     */
    private int color;

    void setColor(int color) {
        this.color = color;
    }

    /**
     * True when the location has no display rule of its own, so the rule of its type applies.
     */
    boolean getUsesTypeDisplayRule() {
        return displayRuleKey == null;
    }

    /**
     * MPLocation constructor
     *
     * @param locationID    A String id for the new MPLocation
     * @param poiPoint     The geometry of the new MPLocation
     * @param initialProps A LocationJson object with the properties for the new MPLocation
     */
    MPLocation(String locationID, MPGeometry poiPoint, LocationJson initialProps) {
        this.locationId = locationID;
        this.geometry = poiPoint;
        this.properties = initialProps;
        // A 1x1 placeholder icon that later markers and labels are layered onto.
        icon = new MPIcon(new MarkerIcon(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), MPAlign.CENTER));
    }

    /**
     * Gson adapter for MPLocation. Returns null when the JSON is null or not an object. Missing
     * "properties" gets an empty LocationJson, so the result always has non-null properties.
     */
    static class MPLocationDeserializer implements JsonDeserializer<MPLocation> {
        @Override
        public MPLocation deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            MPLocation l = null;

            if (json != null && json.isJsonObject()) {

                JsonObject jObj = json.getAsJsonObject();

                String id = null;
                String[] restrictions = null;
                MPGeometry geometry = null;
                LocationJson props = null;

                if (jObj.has("id")) {
                    id = jObj.get("id").getAsString();
                }


                if (jObj.has("geometry")) {
                    geometry = context.deserialize(jObj.get("geometry"), MPGeometry.class);
                }

                if (jObj.has("properties")) {
                    props = context.deserialize(jObj.get("properties"), LocationJson.class);
                } else {
                    props = new LocationJson();
                }

                if (jObj.has("restrictions")) {
                    restrictions = context.deserialize(jObj.get("restrictions"), String[].class);
                }

                l = new MPLocation(id, geometry, props);

                if (restrictions != null) {
                    try {
                        // The field is looked up by its name, so renaming "f" makes restrictions
                        // stop loading without any error, because the exception is swallowed
                        // below.
                        Field r = MPLocation.class.getDeclaredField("f"); // restrictions field name
                        r.setAccessible(true);
                        r.set(l, restrictions);
                    } catch (Exception e) {
                    }
                }

                if (jObj.has("liveUpdates")) {
                    try {
                        // The anonymous TypeToken subclass keeps the generic type, so Gson builds
                        // LiveUpdate values instead of plain maps.
                        Type liveUpdateMap = new TypeToken<HashMap<String, LiveUpdate>>() {
                        }.getType();
                        // Looked up by name like "f" above. Renaming "r" drops all live updates
                        // without an error.
                        Field r = MPLocation.class.getDeclaredField("r"); // live updates field name
                        r.setAccessible(true);
                        r.set(l, (HashMap<String, LiveUpdate>) context.deserialize(jObj.get("liveUpdates"), liveUpdateMap));
                    } catch (Exception e) {
                    }
                }

                // The constructor does not derive floorIndex or displayRuleKey. This call does,
                // and it also turns empty collections and strings into null.
                l.normalizeProperties();
            }

            return l;
        }
    }

    MPLocation(Builder builder, boolean copyDisplayRule) {
        this.locationId = builder.locationId;
        this.geometry = builder.geometry;
        setProperties(builder.properties);
        this.f = builder.restrictions;
        // Built locations start from the shared default icon instead of the placeholder.
        icon = new MPIcon(new MarkerIcon(IconCache.getInstance().getDefaultIcon(), MPAlign.CENTER));
        // The display rule, draw order and priority are carried over only when the builder was
        // created from an existing location.
        if (copyDisplayRule) {
            this.displayRuleKey = builder.displayRuleKey;
            this.drawOrder = builder.drawOrder;
            this.priority = builder.priority;
        }
    }

    private void setProperties(LocationJson properties) {
        this.properties = properties;
        // "" or null means no floor, kept as Integer.MAX_VALUE. Any other value must parse as an
        // int, so "2" gives 2 and "2a" throws NumberFormatException.
        floorIndex = properties.floor == null || TextUtils.isEmpty(properties.floor) ? Integer.MAX_VALUE :
                Integer.parseInt(this.properties.floor);
        if(properties.displayRule != null){
            displayRuleKey = properties.displayRule.getId();
        }
    }

    void setPoiType(MPPOIType poiType) { this.poiType = new WeakReference<>(poiType); }

    void setPriority(int priority) {
        this.priority = priority;
    }

    boolean isPoiSelectable() {
        // An excluded location, or one without a location type, is never selectable.
        if(excluded){
            return false;
        }

        if (getProperties() != null) {
            String locationType = getProperties().locationType;
            if (locationType != null) {
                // Floors, buildings and venues are never selectable. Other types defer to
                // getSelectable.
                switch (MPLocationBaseType.fromTypeName(locationType)) {
                    case FLOOR:
                    case BUILDING:
                    case VENUE:
                        return false;
                    default:
                        return getSelectable();
                }
            }
        }

        return false;
    }

    boolean hasBuildingNameOrSearchable() {
        if (getProperties() != null) {
            final String building = getProperties().building;
            // This returns true only when a building name is set. Searchability is not checked.
            return !TextUtils.isEmpty(building);
        }
        return false;
    }

    Long getActiveFrom() {
        if(getProperties() != null){
            return getProperties().activeFrom;
        }

        return null;
    }

    Long getActiveTo() {
        if(getProperties() != null){
            return getProperties().activeTo;
        }

        return null;
    }

    void addIcon( MarkerIcon icon ) {
        this.icon.add(icon);
    }

    IconResult buildIconResult(){
        String displayRuleLabel = getDisplayRuleLabel();
        // The display rule label is added before drawing so it is part of the drawn bitmap.
        icon.add(new MarkerIcon(displayRuleLabel));
        Bitmap bitmap = icon.draw();
        String key = icon.getId();
        // A key the loader already knows reuses that entry. Otherwise the bitmap is cached and its
        // result is returned.
        return IconCache.getInstance().hasIcon(key) ? new IconResult(bitmap, key) : IconCache.getInstance().cacheBitmap(bitmap);
    }


    private String getDisplayRuleLabel(){
        String ruleLabel = "";
        // The display rule manager is held weakly. If it is gone, or no rule resolves, the label
        // stays "".
        Reference manager = QuadaRix.getInstance().getDisplayRuleManager();
        if(manager.get() != null){
            MPDisplayRule displayRule = ((DisplayRuleResolver) manager.get()).getLocationDisplayRule(this);
            if(displayRule != null){
                ruleLabel = displayRule.resolveIconKey();
            }
        }

        return ruleLabel;
    }

    /**
     * A draw order of -1 means unset. The building location's draw order wins over the venue's,
     * and both win over this location's own value. For example, building 3 and venue 7 give 3.
     * Building -1 and venue 7 give 7.
     */
    private int getInheritedDrawOrder(LocationDataManager locationManager){

        // Check if the MPLocation has building
        MPBuildingCollection buildings = QuadaRix.getBuildings();
        String buildingName = getBuildingName();
        int buildingDrawOrder = -1;
        if(buildings != null && buildingName != null){
            MPBuilding building = buildings.getBuildingByAdminId(buildingName);
            MPLocation buildingLocation = building != null ? locationManager.getLocation(building.getId()) : null;
            buildingDrawOrder = buildingLocation != null ? buildingLocation.drawOrder : -1;
        }

        // Check if the MPLocation has venue
        MPVenueCollection venues = QuadaRix.getVenues();
        String venueName = getVenue();
        int venueDrawOrder = -1;
        if(venues != null && venueName != null){
            MPVenue venue = venues.getVenueByName(venueName);
            MPLocation venueLocation = venue != null ? locationManager.getLocation(venue.getId()) : null;
            venueDrawOrder = venueLocation != null ? venueLocation.drawOrder : -1;
        }

        if(buildingDrawOrder != -1){
            return buildingDrawOrder;
        }

        if(venueDrawOrder != -1){
            return venueDrawOrder;
        }

        return drawOrder;
    }


     /**
     * Apply updates to a previous instance of MPLocation.
     * @param rhs A MPLocation instance
     */
    void copyFrom( MPLocation rhs ) {
        // The cached point and MILocation are dropped first so they get rebuilt from the new
        // geometry and properties. Live updates, icon and draw order are not copied.
        invalidate();
        setProperties(rhs.properties);
        this.f = rhs.f;
        this.geometry = rhs.geometry;
    }

    /**
     * This method overrides the default equals to ensure that two MPLocation objects are only compared on their
     * respective {@link MPLocation#locationId}s
     * @param o The object to compare.
     * @return True if the objects are of the same type and have the same location id. False otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MPLocation mpLocation = (MPLocation) o;
        // Equality and hashing use only the location id.
        return locationId.equals(mpLocation.locationId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(locationId);
    }

    /**
     * Get the additional detail tuple associated with this Location for the specified detail type.
     * @param detailType A detail type value associated with a detail on the Location instance.
     * @return The additional detail tuple for the specified type of detail.
     */
    public MPAdditionalDetail getAdditionalDetail(MPDetailType detailType) {
        MPAdditionalDetail detail = null;
        if( getProperties() != null && getProperties().additionalDetails != null ) {
            List l = getProperties().additionalDetails;
            if (l != null) {
                Iterator iter = l.iterator();
                while (iter.hasNext()) {
                    Object o = iter.next();
                    if (o instanceof MPAdditionalDetail) {
                        detail = (MPAdditionalDetail) o;
                        if (detail.getDetailType() == detailType) {
                            return detail;
                        } else {
                            detail = null;
                        }
                    }
                }   // End while
            }   // End if
        }   // End if
        return detail;
    }

    /**
     * Use this method to get all additional detail tuples for this Location.
     * @return An unmodifiable List of additional detail tuples associated with this Location instance.
     */
    public List<MPAdditionalDetail> getAdditionalDetails() {
        if ( getProperties() != null && getProperties().additionalDetails != null ) {
            List l = getProperties().additionalDetails;
            if (l != null) {
                // A read-only view over the properties' list, not a snapshot.
                return Collections.unmodifiableList(l);
            }
        }
        return null;
    }

    /**
     * Get all defined aliases for this location.
     * @return An array of alias Strings.
     */
    public String[] getAliases() {
        if(getProperties() != null){
            return getProperties().aliases;
        }

        return null;
    }

    /**
     * Get the base type of this entity.
     * @return The base type as an MPLocationBaseType enum.
     */
    public MPLocationBaseType getBaseType() {

        if (getProperties() != null && getProperties().locationType != null) {
            String type = getProperties().locationType;

            // Unrecognised type names fall out of the switch and default to POI.
            switch (type) {
                case "poi":
                    return MPLocationBaseType.POI;
                case "floor":
                    return MPLocationBaseType.FLOOR;
                case "building":
                    return MPLocationBaseType.BUILDING;
                case "venue":
                    return MPLocationBaseType.VENUE;
                case "room":
                    return MPLocationBaseType.ROOM;
                case "area":
                    return MPLocationBaseType.AREA;
                case "asset":
                    return MPLocationBaseType.ASSET;
            }
        }

        // Default to POI.
        return MPLocationBaseType.POI;
    }

    /**
     * Get the bounds of this location. Polygon and multipolygon geometries use their own bounds,
     * otherwise a very small box around the position of this location is used.
     * @return The LatLngBounds of this location.
     */
    @Override
    public MPLatLngBounds getBounds() {

        if (geometry instanceof MPPolygonGeometry) {
            return ((MPPolygonGeometry) geometry).getLatLngBounds();
        } else if (geometry instanceof MPMultiPolygonGeometry) {
            return ((MPMultiPolygonGeometry) geometry).getLatLngBounds();
        }
        // If polygon geometry is unset, fallback to using point position.
        MPLatLng southwest = new MPLatLng(this.getPosition().getLat() - 0.0000001, this.getPosition().getLng() - 0.0000001);
        MPLatLng northeast = new MPLatLng(this.getPosition().getLat() + 0.0000001, this.getPosition().getLng() + 0.0000001);
        return new MPLatLngBounds(southwest, northeast);
    }

    /**
     * Get the building property of this location.
     * @return The building property of the MPLocation.
     */
    public String getBuildingName() {

        if (getProperties() != null) {
            return getProperties().building;
        }

        return null;
    }

    /**
     * Get the categories assigned to this MPLocation.
     * @return An Array of categories
     */
    public String[] getCategories() {
        if (properties != null && properties.categories != null && !properties.categories.isEmpty()) {
            // Only the map keys are categories. The builder stores "" as every value.
            return properties.categories.keySet().toArray(new String[0]);
        }
        return null;
    }

    /**
     * Get the description of this location.
     * @return A description String.
     */
    public String getDescription() {

        if (getProperties() != null) {
            return getProperties().description;
        }

        return null;
    }

    /**
     * Get the external id property of this location.
     * @return The external id of the MPLocation.
     */
    public String getExternalId() {

        if (getProperties() != null) {
            return getProperties().externalId;
        }

        return null;
    }

    /**
     * Get the floor property for this MPLocation.
     * @return The floor property of the MPLocation (the MPBuilding floor index).
     */
    public int getFloorIndex() {
        return floorIndex;
    }

    /**
     * Get the floor name. The floor name is a user friendly name of the floor (eg. 'Main'), while the floor index is the indexed value of the floor, ie. the level (eg. 0).
     * @return The floor name as a String, or null if it is not set.
     */
    public String getFloorName() {

        if (getProperties() != null) {
            return getProperties().floorName;
        }

        return null;
    }

    /**
     * Get the geometry of this location.
     * @return An MPGeometry object representing the geometry of this location.
     */
    public MPGeometry getGeometry() {
        return geometry;
    }

    /**
     * Get the image URL property of this location.
     * @return The image URL property of the MPLocation.
     */
    public String getImageURL() {

        if (getProperties() != null) {
            return getProperties().imageUrl;
        }

        return null;
    }

    /**
     * Get the live update for this location for a specific domain type object.
     * An MPLocation can have one or more live updates on separate domain types or objects.
     * Each live update type is kept separate and has separate separately parsed key-value tuples.
     * @param domainType The domain type as a String.
     * @return A LiveUpdate object.
     */
    public LiveUpdate getLiveUpdate(String domainType) {
        LiveUpdate o = null;

        if (r.containsKey(domainType)) {
            o = (LiveUpdate) r.get(domainType);
        }

        return o;
    }

    /**
     * Get all live updates for this location. An MPLocation can have one or more live updates on separate domain types or objects.
     * Each live update type is kept separate and has separate separately parsed key-value tuples.
     * @return A HashMap with each domain type as key and the respective LiveUpdate object as values.
     */
    public HashMap<String, LiveUpdate> getLiveUpdates() {
        // This returns the live map itself, so changes made by a caller change this location.
        return r;
    }

    /**
     * Get the live update value for a specific key for a specific domain type.
     *
     * @param domainType The domain type as a String.
     * @param key The key to the desired value as a String.
     * @return The live value, or null if there is no live update for the domain type.
     */
    public Object getLiveValueForKey(String domainType, String key) {
        Object o = null;
        LiveUpdate u = getLiveUpdate(domainType);
        if (u != null) {
            o = u.getLiveValueForKey(key);
        }
        return o;
    }

    /**
     * Get the location id of this MPLocation entity.
     * @return The location id property of the MPLocation.
     */
    public String getLocationId() {
        return locationId;
    }

    /**
     * Get the location settings of the MPLocation entity.
     * @return The location settings.
     */
    public MPLocationSettings getLocationSettings() {
        return properties.locationSettings;
    }

    /**
     * A bitmap representing this location's icon. The icon can be built using a display rule.
     * @return The Icon of the location as a bitmap.
     */
    public Bitmap getMarkerBitmap() {
        IconResult result = buildIconResult();
        return result.getIcon();
    }

    /**
     * Get the name property of this location.
     * @return The name of the MPLocation.
     */
    public String getName() {

        if (getProperties() != null) {
            return getProperties().getName();
        }

        // A location without properties has the name "", not null.
        return "";
    }

    /**
     * Get the anchor position of the MPLocation, falling back to the point of its geometry when no anchor is set.
     */
    @Override
    public MPPoint getPosition(){
        MPPoint position;

        if(getProperties() != null && getProperties().anchor != null) {
            // The anchor is reported on this location's floor index.
            position = new MPPoint(getProperties().anchor.getLat(), getProperties().anchor.getLng(), getFloorIndex());
        } else {
            position = getPoint();
        }

        return position;
    }

    public MPPoint getPoint() {
       updateCachedGeometry();
       // With no cached point this returns 0,0. The floor is 0 when the floor index is the unset
       // MAX_VALUE.
       return cachedPoint != null ? new MPPoint(cachedPoint) : new MPPoint(0.0,0.0,getFloorIndex() == Integer.MAX_VALUE ? 0.0 : getFloorIndex());
    }

    /**
     * Get a property from an MPLocation entity based on a string key
     * @return The property value as an Object.
     */
    public Object getProperty(String key) {

        if (getProperties() != null) {
            switch (key) {
                case "name":
                    return getProperties().name;
                case "building":
                    return getProperties().building;
                case "activeTo":
                    return getProperties().activeTo;
                case "activeFrom":
                    return getProperties().activeFrom;
                case "description":
                    return getProperties().description;
                case "floor":
                    return getProperties().floor;
                case "floorName":
                    return getProperties().floorName;
                case "locationType":
                    return getProperties().locationType;
                case "imageURL":
                    return getProperties().imageUrl;
                case "aliases":
                    return getProperties().aliases;
                case "type":
                    return getProperties().type;
                case "categories":
                    return getProperties().categories;
                case "venue":
                    return getProperties().venue;
                case "contact":
                    return getProperties().contact;
                case "externalId":
                // "roomId" is another name for the external id.
                case "roomId":
                    return getProperties().externalId;
                case "anchor":
                    return getProperties().anchor;
                case "status":
                    return getProperties().status;
                case "fields":
                    return getProperties().fields;
                case "locationSettings":
                    return getProperties().locationSettings;
                case "displayRule":
                    return getProperties().displayRule;
                case "bookable":
                    return getProperties().bookable;
                default:
                    HashMap fields = getProperties().fields;
                    if (fields != null && fields.containsKey(key)) {
                        // requireNonNull throws when the key is present but maps to null. Keys
                        // handled by the cases above shadow custom fields that have the same name.
                        return Objects.requireNonNull(getProperties().fields.get(key)).getValue();
                    } else {
                        MPDebugLog.LogW(logTag, "getProperty( " + key + " ) -> Unknown property key");
                    }
            }
        }

        return null;
    }

    /**
     * Get the MPLocation type of this entity.
     *
     * @return The location type property of the MPLocation.
     */
    public String getType() {
        if (getProperties() != null) {
            return getProperties().type;
        }
        return null;
    }

    /**
     * Get the venue property for this entity.
     * @return The venue property of the MPLocation.
     */
    public String getVenue() {
        if (getProperties() != null) {
            return getProperties().venue;
        }

        return null;
    }

    /**
     * A null state is treated as NONE and stored back.
     */
    CollisionType getSelectionState() {
        if( selectionState == null )
            selectionState = CollisionType.NONE;
        return selectionState;
    }

    /**
     * Is the MPLocation a MPPoint entity (POI, Area, etc.)
     * @return True if the location is a point-based geometry (POI, Area, etc.). False otherwise.
     */
    @Override
    public boolean isPoint() {
        return (geometry instanceof MPPoint);
    }   // END isPoint

    /**
     * This call will initialize all transient local values in this instance.
     * If you wish to work with an offline instance of MPLocation after having fetched it, it is necessary to call this
     * method to manually initialize the icon, the live updates and the normalized properties.
     */
    public void initialize() {
        // This also discards every stored live update.
        icon = new MPIcon(new MarkerIcon(IconCache.getInstance().getDefaultIcon(), MPAlign.CENTER));
        r = new HashMap<String, LiveUpdate>();
        normalizeProperties();
    }

    public boolean isBookable() {
        if(properties != null && properties.bookable != null){
            return properties.bookable;
        }

        return false;
    }

    /**
     * Check if an MPLocation's info window is enabled to be shown (if the showInfoWindow flag is set to true).
     * @return True if the info window is enabled, false otherwise.
     */
    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    private static boolean isActiveNow(MPLocation location){
        boolean isValid = false;

        if(location != null){
            Long startTime = location.getActiveFrom();
            Long endTime = location.getActiveTo();
            long now = currentSeconds();
            // Times are epoch seconds and both ends are inclusive. With activeFrom 100 and
            // activeTo 200, now = 200 is active and 201 is not. A null bound means that side is
            // open.
            isValid = (startTime == null || now >= startTime) && (endTime == null || now <= endTime);
        }

        return isValid;
    }

    private static long cachedEpochSeconds;
    private static long cachedEpochMillis;

    // Current time in seconds, recomputed only when the millisecond clock has changed.
    private static long currentSeconds(){
        long epochMillis = System.currentTimeMillis();
        if(cachedEpochMillis != epochMillis){
            cachedEpochMillis = epochMillis;
            cachedEpochSeconds = epochMillis / 1000;
        }

        return cachedEpochSeconds;
    }

    final LocationJson getProperties(){
        return properties;
    }

    String[] getRestrictions() {
        return f;
    }

    boolean isActive(){
        boolean isActive = true;
        LocationJson props = getProperties();
        if(props != null && !props.isActive()){
            isActive = false;
        }
        // A location is active only when its properties flag allows it and the current time is
        // inside its window.
        return isActive && isActiveNow(this);
    }

    private boolean isSearchable(){
        LocationJson props = getProperties();
        return props != null && props.isSearchable();
    }

    public void setLiveUpdate(LiveUpdate liveUpdate) {
        if (liveUpdate != null) {
            String domainType = liveUpdate.getDomainType();
            if (domainType != null) {
                LiveUpdate currentUpdate = (LiveUpdate) r.get(domainType);
                // A newer or equal timestamp replaces the stored update. An older update for the
                // same domain type is ignored.
                if (currentUpdate == null || currentUpdate.getLastModifiedTimestamp() <= liveUpdate.getLastModifiedTimestamp()) {
                    r.put(domainType, liveUpdate);
                    // A "position" live update also moves the location. It updates the floor index
                    // and the anchor, and getPosition and getPoint read both.
                    if (domainType.equals("position")) {
                        MPPoint newPosition = liveUpdate.getPositionProperty().getPoint();
                        if (getFloorIndex() != liveUpdate.getPositionProperty().getFloorIndex()) {
                            floorIndex = liveUpdate.getPositionProperty().getFloorIndex();
                        }
                        if(getProperties() != null){
                            getProperties().anchor = newPosition;
                        }
                    }
                }
            }
        }

    }

    /**
     * Set the location settings of the MPLocation entity.
     *
     * @param newSettings The new location settings
     */
    public void setLocationSettings(MPLocationSettings newSettings) {
        properties.locationSettings = newSettings;
    }

    /**
     * Set the anchor position of the MPLocation
     */
    public void setPosition(MPPoint value){
        if(properties == null){
            properties = new LocationJson();
        }
        properties.anchor = value;
    }
    /**
     * Enable or disable the display of the MPLocation's info window if it's shown at anytime.
     * @param isEnabled True if the info window is enabled, false otherwise.
     */
    public void showInfoWindow(boolean isEnabled) {
        infoWindowShown = isEnabled;
    }

    /**
     * In developer mode, returns the info of this object: id, name, geometry and floor, delimited by comma.
     * This is just for debugging purposes, usually you should not need to work with this string representation.
     */
    @Override
    public String toString() {
        if (MPDebugLog.isDeveloperMode() && (getProperties() != null)) {
            if (getProperties() != null && geometry != null) {
                return locationId + ", " + getProperties().name + ", " + geometry + ", " + getProperties().floor;
            }   // End if
        }   // End if
        return super.toString();
    }   // END toString

    /**
     * The location settings come first, then the POI type. If neither gives a value, the result
     * defaults to true.
     */
    Boolean getSelectable(){

        if(properties.locationSettings != null && properties.locationSettings.getSelectable() != null){
            return properties.locationSettings.getSelectable();
        }

        // The POI type is held weakly. Once it is collected, this falls through to the default of
        // true.
        if(poiType != null && poiType.get() != null){
            return ((MPPOIType)poiType.get()).isSelectable();
        }

        MPDebugLog.LogI(logTag, "MPLocation with id: " + locationId + " cannot find type display rule of type: " + getType());

        return true;
    }

    private void updateCachedGeometry() {
        if( geometry == null )
            return;
        boolean invalidate = false;
        // 0 = point, 4 = polygon, 5 = multipolygon
        switch (geometry.iType) {
            case 0:
                invalidate = resolvePointGeometry();
                break;
            case 4:
                invalidate = resolvePolygonPoint();
                if(invalidate && MPDebugLog.isDeveloperMode()){
                    throw new IllegalArgumentException(MPDebugLog.sGeneralTag + "updateCachedGeometry() ERROR - MPLocation w/id " + getLocationId());
                }
                break;
            case 5:
                invalidate = resolveMultiPolygonPoint();
                if(invalidate && MPDebugLog.isDeveloperMode()){
                    throw new IllegalArgumentException(MPDebugLog.sGeneralTag + "updateCachedGeometry() ERROR - MPLocation w/id " + getLocationId());
                }
                break;
            default:
                if (MPDebugLog.isDeveloperMode()) {
                    throw new IllegalArgumentException(MPDebugLog.sGeneralTag + "updateCachedGeometry() ERROR: Unknown geometry type " + geometry.iType);
                }
                invalidate = true;
                break;
        }
        if(invalidate){
            cachedPoint = null;
        }
    }

    private boolean resolvePointGeometry() {
        if( geometry == null )
            return true;
        // The cached point is the geometry object itself, so setting its floor index changes the
        // geometry too.
        cachedPoint = (MPPoint)geometry;
        cachedPoint.setFloorIndex(getFloorIndex());
        return false;
    }

    private boolean resolvePolygonPoint() {
        if(getProperties() == null || geometry == null) {
            return true;
        }
        if(getProperties().anchor != null){
            // The anchor object is cached directly, so its floor index is overwritten with this
            // location's floor.
            cachedPoint = getProperties().anchor;
            cachedPoint.setFloorIndex(getFloorIndex());
        }else {
            MPPolygonGeometry polygonGeometry = (MPPolygonGeometry) geometry;
            MPPoint position = polygonGeometry.getPosition();
            if (position == null) {
                return true;
            }
            cachedPoint = position;
            cachedPoint.setFloorIndex(getFloorIndex());
        }
        return false;
    }

    private boolean resolveMultiPolygonPoint() {
        if(getProperties() == null || geometry == null) {
            return true;
        }
        if(getProperties().anchor != null){
            cachedPoint = getProperties().anchor;
            cachedPoint.setFloorIndex(getFloorIndex());
        }else {
            MPMultiPolygonGeometry polygonGeometry = (MPMultiPolygonGeometry) geometry;
            MPPoint position = polygonGeometry.getPosition();
            if (position == null) {
                return true;
            }
            cachedPoint = position;
            cachedPoint.setFloorIndex(getFloorIndex());
        }
        return false;
    }

    private void invalidate(){
        miLocation = null;
        cachedPoint = null;
    }


    void updateIcon(BadgeCorner badgeCorner, String text, String iconStyle, Integer badgeDrawableID, Float scale, Float textScale){
        Bitmap bitmap = BitmapUtils.drawIcon(badgeDrawableID, textScale, text, iconStyle, scale);

        // When the badge corner changes, the previous overlay is removed before the new one is
        // added.
        if(overlayIcon != null && !badgeCorner.toAlign().equals(overlayIcon.getAlign())){
            removeHighlightIcon();
        }

        overlayIcon = new MarkerIcon(bitmap, badgeCorner.toAlign());

        addIcon(overlayIcon);
    }

    Bitmap getIconBitmap(){
        return overlayIcon != null ? overlayIcon.getIcon() : null;
    }


    void removeHighlightIcon(){
        if(overlayIcon != null){
            icon.remove(overlayIcon);
            overlayIcon = null;
        }
    }

    final MILocation cacheMILocation( LocationDataManager locationManager ) {
        // This rebuilds the MILocation on every call and replaces the cached one.
        miLocation = createMILocation( locationManager );
        return miLocation;
    }

    void setDrawOrder( int drawOrder ){
        this.drawOrder = drawOrder;
    }

    int getDrawOrder(){
        return drawOrder;
    }

    void setSelectedAndHighlighted( boolean selected, boolean highlighted ) {
        setSelectionState( CollisionType.SELECTION, selected);
        // The highlighted flag sets the info window flag here. The highlight selection state is
        // not changed.
        infoWindowShown = highlighted;
    }

    void setHighlighted( boolean highlighted ) {
        setSelectionState( CollisionType.HIGHLIGHT, highlighted);
    }

    /**
     * Selection and highlight combine into one state. NONE plus a set gives that type. A set of
     * the other type gives SELECTED_AND_HIGHLIGHTED. Clearing one type from the combined state
     * leaves the other. Clearing the current type gives NONE. For example, SELECTION plus a
     * HIGHLIGHT set gives SELECTED_AND_HIGHLIGHTED, and then clearing SELECTION leaves HIGHLIGHT.
     */
    void setSelectionState( CollisionType collisionType, boolean isSet ) {
        if((selectionState == CollisionType.NONE || selectionState == null) && isSet){
            selectionState = collisionType;
        } else {
            if(selectionState == CollisionType.SELECTED_AND_HIGHLIGHTED && !isSet){
                if(collisionType == CollisionType.SELECTION){
                    selectionState = CollisionType.HIGHLIGHT;
                } else if(collisionType == CollisionType.HIGHLIGHT){
                    selectionState = CollisionType.SELECTION;
                }
            } else if(collisionType != selectionState && isSet){
                selectionState = CollisionType.SELECTED_AND_HIGHLIGHTED;
            } else if(collisionType == selectionState && !isSet){
                selectionState = CollisionType.NONE;
            }
        }
    }

    void normalizeProperties(){
        // This recomputes floorIndex and displayRuleKey from the current properties before the
        // empty values below are set to null.
        setProperties( properties );
        LocationJson locationJson = properties;
        // Deserializing and creating a new location is also used as a means to clear/reset a given property, so all values get normalized
        // to null if empty.
        if(locationJson.aliases != null && locationJson.aliases.length == 0) locationJson.aliases = null;
        if(locationJson.categories != null && locationJson.categories.isEmpty()) locationJson.categories = null;
        if(locationJson.description != null && locationJson.description.isEmpty()) locationJson.description = null;
        if(locationJson.imageUrl != null && locationJson.imageUrl.isEmpty()) locationJson.imageUrl = null;
        if(locationJson.contact != null && locationJson.contact.isEmpty()) locationJson.contact = null;
        if(locationJson.fields != null && locationJson.fields.isEmpty()) locationJson.fields = null;
    }

    // Builder class - used to create new MPLocations, optionally based off an existing object.
    public static final class Builder {
        LocationJson properties;
        String[] restrictions;
        String locationId;
        MPGeometry geometry;
        MPLocation source;
        String displayRuleKey;
        int drawOrder;
        int priority;
        boolean fromExisting;

        Builder(){
            properties = new LocationJson();
            // The default is an empty array, not null, so a new location has no restrictions.
            restrictions = new String[]{};
            displayRuleKey = null;
        }

        Builder applyGeometry(MPGeometry geometry){
            this.geometry = geometry;
            return this;
        }

        private void copyFrom(MPLocation location){
            source = location;
            locationId = location.getLocationId();
            geometry = location.getGeometry();
            // This shares the source location's LocationJson instance. Any put through this
            // builder also changes the source location's properties.
            properties = location.getProperties();
            restrictions = location.getRestrictions();
            displayRuleKey = location.displayRuleKey;
            drawOrder = location.getDrawOrder();
            priority = location.getPriority();
        }

        public Builder( String locationId ) {
            this();

            // A null or empty id is replaced by a generated one.
            this.locationId = locationId == null || TextUtils.isEmpty(locationId) ? IdGenerator.generateId() : locationId;

            // New locations default to the "poi" type.
            putProperty("locationType", "poi");
        }

        public Builder( MPLocation location ){
            this();
            // Makes build carry over the display rule key, draw order and priority.
            fromExisting = true;
            copyFrom(location);
        }
        public Builder setActiveFrom(long date){
            putProperty("activeFrom", date);
            return this;
        }

        public Builder setActiveTo(long date){
            putProperty("activeTo", date);
            return this;
        }

        public Builder setAliases(String[] aliases){
            putProperty("aliases", aliases);
            return this;
        }

        public Builder setBuilding(String building){
            putProperty("building", building);
            return this;
        }

        public Builder setCategories(List<String> categories){
            // Duplicate categories collapse into one key. An empty list ends up stored as null.
            HashMap<String, String> map = new HashMap(4);
            for (String category : categories){
                map.put(category, "");
            }

            putProperty("categories", map);
            return this;
        }

        public Builder setDescription(String description){
            putProperty("description", description);
            return this;
        }

        public Builder setExternalId(String id){
            putProperty("externalId", id);
            return this;
        }

        public Builder setFields(HashMap<String, MPDataField> fields){
            putProperty("fields", fields);
            return this;
        }

        public Builder setFloorIndex(int floorIndex){
            // Floors are stored as strings and parsed back to an int when the location is built.
            putProperty("floor", "" + floorIndex);
            return this;
        }

        public Builder setFloorName( String floorName ) {
            putProperty( "floorName" , floorName );
            return this;
        }

        public Builder setGeometry(MPPoint point){
            this.geometry = new MPPoint(point.getLat(), point.getLng(), point.getFloorIndex());
            return this;
        }

        public Builder setLocationType(String type){
            switch (type){
                case "floor":
                case "building":
                case "venue":
                case "room":
                case "area":
                case "asset":
                case "poi":
                   break;
                default:
                    // Unknown types end up stored as "poi".
                    SdkGuard.checkArgument(false, "Unknown locationType: " + type);
                    type = "poi";
            }

            putProperty("locationType", type);
            return this;
        }

        public Builder setName(String name){
            putProperty("name", name);
            return this;
        }

        public Builder setPosition(MPPoint point){
            putProperty("anchor", point);
            // Sets both the anchor and a point geometry at the same coordinates.
            this.geometry = new MPPoint(point.getLat(), point.getLng(), point.getFloorIndex());
            return this;
        }

        public Builder setPosition( double lat, double lon ) {
            putProperty( "anchor", new MPPoint( lat, lon ) );
            this.geometry = new MPPoint( lat, lon );
            return this;
        }

        public Builder setType(String type){
            putProperty("type", type);
            return this;
        }

        public Builder setVenue(String venue){
            putProperty("venue", venue);
            return this;
        }

        Builder setStatus(Integer status) {
            putProperty("status", status);
            return this;
        }

        public MPLocation build(){
            return new MPLocation(this, fromExisting );
        }

        public Builder setGeometry(MPPolygonGeometry polygonGeometry) {
            this.geometry = polygonGeometry;
            return this;
        }

        private void putProperty(String key, Object value){
            switch (key){
                case "activeFrom":
                    properties.activeFrom = (Long)value;
                    break;
                case "activeTo":
                    properties.activeTo = (Long)value;
                    break;
                case "building":
                    properties.building = (String)value;
                    break;
                case "categories":
                    // An empty or non-map value is stored as null, matching normalizeProperties.
                    if (value instanceof HashMap && ((HashMap) value).size() > 0) {
                        properties.categories = (HashMap<String, String>) value;
                    } else {
                        properties.categories = null;
                    }
                    break;
                case "description":
                    properties.description = (String)value;
                    break;
                case "floor":
                    properties.floor = (String)value;
                    break;
                case "floorName":
                    properties.floorName = (String)value;
                    break;
                case "locationType":
                    properties.locationType = (String)value;
                    break;
                case "name":
                    // A null name is stored as "".
                    properties.name = value != null ? value.toString() : "";
                    break;
                case "type":
                    properties.type = (String)value;
                    break;
                case "fields":
                    if (value instanceof HashMap && ((HashMap) value).size() > 0) {
                        properties.fields = (HashMap<String, MPDataField>) value;
                    } else {
                        properties.fields = null;
                    }
                    break;
                case "imageURL":
                    properties.imageUrl = (String) value;
                    break;
                case "venue":
                    properties.venue = (String)value;
                    break;
                case "status":
                    properties.status = (Integer)value;
                    break;
                case "externalId":
                    properties.externalId = (String)value;
                    break;
                case "aliases":
                    // A null or empty alias array is stored as null.
                    if(value != null && ((String[]) value).length > 0) {
                        properties.aliases = (String[]) value;
                    } else {
                        properties.aliases = null;
                    }
                    break;
                case "anchor":
                    properties.anchor = (MPPoint) value;
                    break;
                case "displayRule":
                    properties.displayRule = (MPImmutableDisplayRule) value;
                    break;
                default:
                    // Only the keys listed above are accepted. Any other key throws.
                    throw new IllegalStateException("Unexpected value: " + key);
            }
        }
    }

    final void releaseGeometry(){
        if(geometry != null){
            geometry.release();
        }
        // Cleared after release so no cached point or MILocation refers to the released geometry.
        invalidate();
    }

    private MIBaseType getMIBaseType(){
        LocationJson prop = getProperties();
        if(prop != null && prop.locationType != null){
            switch (prop.locationType){
                case "room":
                    return MIBaseType.ROOM;
                case "area":
                    return MIBaseType.AREA;
                case "poi":
                    return MIBaseType.POI;
                case "floor":
                    return MIBaseType.FLOOR;
                case "building":
                    return MIBaseType.BUILDING;
                case "venue":
                    return MIBaseType.VENUE;
                case "asset":
                    return MIBaseType.ASSET;
                default:
                    return MIBaseType.POI;
            }
        }
        return MIBaseType.POI;
    }

    private MIGeometry getMIGeometry(){
        MIGeometry mi = null;
        MPPoint center = getPoint();
        // 0 = point, 4 = polygon, 5 = multipolygon
        switch (geometry.getIType()){
            case 0:
                // getPoint above refreshes the cached point, so the center reflects the current
                // anchor or geometry.
                mi = new MIGeometry(center.toMICoordinate(), ((MPPoint)geometry).toMIBounds());
                break;
            case 4:
                mi = new MIGeometry(center.toMICoordinate(), ((MPPolygonGeometry)geometry).toMIPolygons());
                break;
            case 5:
                mi = new MIGeometry(center.toMICoordinate(), ((MPMultiPolygonGeometry)geometry).toMIPolygons());
                break;
        }

        // Any unlisted geometry type gets a zero point with zero bounds.
        return mi != null ? mi : zeroGeometry();
    }

    private static MICoordinate zeroCoordinate(){
        return new MICoordinate(0.0, 0.0);
    }
    private static MICoordinateBounds zeroBounds(){
        return new MICoordinateBounds(zeroCoordinate(), zeroCoordinate());
    }
    private static MIGeometry zeroGeometry(){
        return new MIGeometry(zeroCoordinate(), zeroBounds());
    }

    private ArrayList buildTextProperties(String language){
        ArrayList list = new ArrayList<MITextProperty>(propertyKeys.length);
        for (String key: propertyKeys) {
            switch (key){
                case "name":
                    if(!TextUtils.isEmpty(getName())){
                        list.add(new MITextProperty(language, "name", getName()));
                    }
                    break;
                case "description":
                    if(!TextUtils.isEmpty(getDescription())){
                        list.add(new MITextProperty(language, "description", getDescription()));
                    }
                    break;
                case "building":
                    if(!TextUtils.isEmpty(getBuildingName())){
                        list.add(new MITextProperty(language, "building", getBuildingName()));
                    }
                    break;
                case "floor":
                    // The floor is added only when one is set. Integer.MAX_VALUE marks an unset
                    // floor.
                    if(floorIndex != Integer.MAX_VALUE){
                        list.add(new MITextProperty(language, "floor", String.valueOf(floorIndex)));
                    }
                    break;
                case "venue":
                    if(!TextUtils.isEmpty(getVenue())){
                        list.add(new MITextProperty(language, "venue", getVenue()));
                    }
                    break;
                case "type":
                    if(!TextUtils.isEmpty(getType())){
                        list.add(new MITextProperty(language, "type", getType()));
                    }
                    break;
                case "floorName":
                    if(!TextUtils.isEmpty(getFloorName())){
                        list.add(new MITextProperty(language, "floorName", getFloorName()));
                    }
                    break;
                case "fields":
                    if(getProperties() != null){
                        HashMap<String, MPDataField> fields = getProperties().fields;
                        if(fields != null && !fields.isEmpty()){
                            for (Map.Entry<String, MPDataField> entry : fields.entrySet()) {
                                String value = entry.getValue() != null ? entry.getValue().getValue() : null;
                                if(!TextUtils.isEmpty(value)){
                                    // Field keys are lowercased with Locale.ROOT so the result
                                    // does not depend on the device locale. Fields with empty
                                    // values are skipped.
                                    String propKey = entry.getKey().toLowerCase(Locale.ROOT);
                                    list.add(new MITextProperty(language, propKey, value));
                                }
                            }
                        }
                    }
                    break;
                case "externalId":
                    if(!TextUtils.isEmpty(getExternalId())){
                        list.add(new MITextProperty(language, "externalId", getExternalId()));
                    }
                    break;
                default:
                    break;
            }
        }

        return list;
    }

    private ArrayList getCategoryIndices(LocationDataManager locationManager){

        LocationJson prop = getProperties();

        if(prop == null || prop.categories == null || prop.categories.isEmpty()){
            return new ArrayList(0);
        }

        int size = getProperties().categories.size();
        ArrayList categoryIndices = new ArrayList(size);

        for (Map.Entry<String, String> entry: getProperties().categories.entrySet()) {
            String key = entry.getKey();
            if(!TextUtils.isEmpty(key)){
                int index = locationManager.indexOfName(key);
                // Categories the manager does not know (-1) are left out of the index list.
                if(index != -1){
                    categoryIndices.add(index);
                }
            }
        }

        return categoryIndices;
    }

    private ArrayList getAliasList(){
        String[] aliases = getAliases();
        if(aliases == null){
            return new ArrayList(0);
        }
        ArrayList list = new ArrayList(aliases.length);
        Collections.addAll(list, aliases);
        return list;
    }

    private int getTypeIndex(LocationDataManager locationDataManager){
        return locationDataManager.indexOfPoiType(getType());
    }

    private MILocation createMILocation( LocationDataManager locationDataManager ){

        String lang = QuadaRix.getLanguage();

        int ownDrawOrder = drawOrder;
        ArrayList localizedTextProperties = buildTextProperties(lang);
        int inheritedDrawOrder = getInheritedDrawOrder(locationDataManager);
        ArrayList aliases = getAliasList();
        ArrayList categories = getCategoryIndices(locationDataManager);
        // Starts with no status flags. Each one is added only when its check passes.
        EnumSet<MILocationStatus> filters = EnumSet.noneOf(MILocationStatus.class);

        if(isActive())
        {
            filters.add(MILocationStatus.ACTIVE);
        }

        // FORCEINACTIVE depends only on the time window, so a location can be flagged inactive by
        // properties without it.
        if(!isActiveNow(this))
        {
            filters.add(MILocationStatus.FORCEINACTIVE);
        }

        if(isSearchable())
        {
            filters.add(MILocationStatus.SEARCHABLE);
        }

        MIBaseType baseType = getMIBaseType();
        MIGeometry miGeometry = getMIGeometry();
        // The floor is passed only when a building name is set, otherwise 0. With a building but
        // no floor, this gives MAX_VALUE as a float, which is 2.14748365E9.
        float floor = hasBuildingNameOrSearchable() ? floorIndex : 0f;
        int typeIndex = getTypeIndex(locationDataManager);
        // The building counts as visible only when its name is non-null and non-empty.
        boolean isBuildingVisible = (getBuildingName() != null) && (getBuildingName() != null) && !getBuildingName().isEmpty();

        return new MILocation(ownDrawOrder, inheritedDrawOrder, aliases, categories, filters, baseType,
                localizedTextProperties, miGeometry, floor, typeIndex, priority, isBuildingVisible);
    }

    int getPriority(){
        return priority;
    }
}   // END class MPLocation
