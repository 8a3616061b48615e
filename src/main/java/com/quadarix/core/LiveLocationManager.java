/*
 * Keeps live-data topic subscriptions for seven domain types in step with the map view, sends
 * incoming updates to per-domain listeners, and draws badges on location markers. subscribe stores
 * the listener, creates an empty topic list and runs an idle camera event. Each idle event starts
 * a background task that records the visible buildings and floor, re-badges locations and calls
 * refreshSubscriptions, whose syncTopics diffs the wanted topics against the held ones. A non-null
 * list marks a domain as subscribed. Nothing syncs until the live data model arrives, either at
 * construction when online or later through the network callback.
 */
package com.quadarix.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;

import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPCameraEventListener;
import com.quadarix.core.models.MPLatLngBounds;
import com.quadarix.core.models.MPVisibleRegion;
import com.quadarix.livedata.ActiveLiveDataModel;
import com.quadarix.livedata.AvailabilityProperty;
import com.quadarix.livedata.LiveDataManager;
import com.quadarix.livedata.LiveTopicCriteria;
import com.quadarix.livedata.LiveUpdate;
import com.quadarix.livedata.MPLiveTopic;
import com.quadarix.livedata.OccupancyProperty;
import com.quadarix.log.enums.Event;
import com.quadarix.log.enums.LogDomain;
import com.quadarix.log.model.LogEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores and redirects the live data updates of locations, and keeps the live data topic
 * subscriptions in line with what is visible on the map.
 */
class LiveLocationManager {
    /**
     * Tag passed to MPDebugLog when reading the visible region fails.
     */
    static final String              LOG_TAG     = "o0";
    /**
     * Static, so every instance shares it. It is passed to every LiveTopicCriteria builder and is
     * only ever set from QuadaRix.getDataSet(), so criteria built before a data set exists get a
     * null id.
     */
    private static String            dataSetId;
    /**
     * Background colour for numeric badges, used only when a location has both occupancy and
     * availability updates; the other numeric and text badges pass null.
     */
    private static final int         BADGE_COLOR = Color.parseColor( "#ad5f00" );

    private final MapHost            mapHost;
    private final MapListenerHub     mapListeners;
    private final LocationSource     locationSource;
    /**
     * Shared singleton; every subscribe and unsubscribe call and the single live update listener
     * go through it.
     */
    private final LiveDataManager    liveDataManager = LiveDataManager.getInstance();

    /**
     * Copied from the map state on every idle camera event and used by the building criteria code
     * to pick each building's floor.
     */
    private int                      floorIndex;

    /**
     * Per-domain subscription state: null means the domain is not subscribed, an empty list means
     * subscribed with no topics yet, and entries are the criteria currently subscribed.
     * isAllDomainsSubscribed counts the non-null lists.
     */
    private List<LiveTopicCriteria>  availabilityTopics         = null;
    private List<LiveTopicCriteria>  occupancyTopics            = null;
    private List<LiveTopicCriteria>  positionTopics             = null;
    private List<LiveTopicCriteria>  temperatureTopics          = null;
    private List<LiveTopicCriteria>  countTopics                = null;
    private List<LiveTopicCriteria>  co2Topics                  = null;
    private List<LiveTopicCriteria>  humidityTopics             = null;
    /**
     * Filled by collectTopics the first time every domain counts as subscribed, then synced with
     * domain type "any"; unsubscribe and unsubscribeAll tear it down.
     */
    private List<LiveTopicCriteria>  allTopics                  = null; // Topics used when every domain type is subscribed

    /**
     * Per-domain callbacks, set by subscribe and cleared by clearDomainTopics. A non-null listener
     * also stops updateLocationBadge from drawing the default badge for that domain.
     */
    private OnLiveLocationUpdateListener availabilityListener   = null;
    private OnLiveLocationUpdateListener occupancyListener      = null;
    private OnLiveLocationUpdateListener positionListener       = null;
    private OnLiveLocationUpdateListener temperatureListener    = null;
    private OnLiveLocationUpdateListener countListener          = null;
    private OnLiveLocationUpdateListener co2Listener            = null;
    private OnLiveLocationUpdateListener humidityListener       = null;

    /**
     * Replaced on each idle event by the buildings inside the visible bounds;
     * buildVisibleBuildingCriteria iterates a copy of it.
     */
    private List<MPBuilding>            buildings               = new ArrayList<>();

    /**
     * Set together with liveDataActive when getActiveLiveData answers. Its domain types decide
     * which domain lists refreshSubscriptions syncs.
     */
    private ActiveLiveDataModel     liveDataModel               = null;
    /**
     * onCameraEvent does nothing while this is false. Subscriptions made before the model arrives
     * only create empty lists until the next idle event after activation.
     */
    private boolean                 liveDataActive              = false;

    /**
     * Listeners are registered at once, but live data stays inactive until the model request
     * answers.
     */
    LiveLocationManager( final MapHost mapHost, final LocationSource locationSource, final MapListenerHub mapListeners )
    {
        // The data set may not be loaded yet, so its id is read again once QuadaRix reports
        // ready. The ready listener ignores the error argument.
        if ( QuadaRix.getDataSet() != null ) {
            dataSetId = QuadaRix.getDataSet().getId();
        }
        QuadaRix.addOnQuadaRixReadyListener( error -> {
            if ( QuadaRix.getDataSet() != null ) {
                dataSetId = QuadaRix.getDataSet().getId();
            }
        } );
        this.mapHost = mapHost;
        this.mapListeners = mapListeners;
        this.locationSource = locationSource;

        // When online, the model is fetched now. When offline, the code waits for a Wi-Fi or
        // cellular network; a request with several transport types matches a network that has any
        // of them.
        if ( QuadaRix.isOnline() )
        {
            this.liveDataManager.getActiveLiveData( model -> {
                liveDataModel = model;
                liveDataActive = true;
            } );
        }
        else if ( QuadaRix.getContext() != null ) {
            ConnectivityManager connectivityManager = (ConnectivityManager) QuadaRix.getContext().getSystemService( Context.CONNECTIVITY_SERVICE );
            NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addTransportType( NetworkCapabilities.TRANSPORT_WIFI )
                    .addTransportType( NetworkCapabilities.TRANSPORT_CELLULAR )
                    .build();
            // networkCallback is assigned by a field initializer, which Java runs before the
            // constructor body, so it is set by the time this line runs.
            connectivityManager.registerNetworkCallback( networkRequest, networkCallback );
        }
        // Runs last so mapHost, mapListeners and locationSource are assigned before any camera or
        // location event can reach them.
        this.registerListeners();
    }

    /**
     * Each onAvailable that fires before the model arrives starts another model request. The first
     * answer unregisters the callback, so later network changes don't refetch, and then marks live
     * data active.
     */
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable( network );
            getLiveDataManager().getActiveLiveData( model -> {
                if( QuadaRix.getContext() != null ) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) QuadaRix.getContext().getSystemService( Context.CONNECTIVITY_SERVICE );
                    connectivityManager.unregisterNetworkCallback( networkCallback );
                }
                setLiveDataModel( model );
                setLiveDataActive( true );
            } );
        }
    };

    /**
     * Unsubscribes each held topic, sets the list to null so the domain counts as unsubscribed,
     * and drops its listener. Unknown types fall to default and change nothing. The combined
     * allTopics list is left for the caller.
     */
    private void clearDomainTopics( final String domainType )
    {
        switch ( domainType )
        {
            case "availability":
            {
                if ( this.availabilityTopics != null )
                {
                    // The lists hold LiveTopicCriteria, which the loop treats as MPLiveTopic for
                    // unsubscribeTopic.
                    for ( MPLiveTopic availabilityTopic : this.availabilityTopics )
                    {
                        this.liveDataManager.unsubscribeTopic( availabilityTopic );
                    }
                    this.availabilityTopics = null;
                }
                this.availabilityListener = null;
                break;
            }
            case "occupancy":
            {
                if ( this.occupancyTopics != null )
                {
                    for ( MPLiveTopic occupancyTopic : this.occupancyTopics )
                    {
                        this.liveDataManager.unsubscribeTopic( occupancyTopic );
                    }
                    this.occupancyTopics = null;
                }
                this.occupancyListener = null;
                break;
            }
            case "position":
            {
                if ( this.positionTopics != null )
                {
                    for ( MPLiveTopic positionTopic : this.positionTopics )
                    {
                        this.liveDataManager.unsubscribeTopic( positionTopic );
                    }
                    this.positionTopics = null;
                }
                this.positionListener = null;
                break;
            }
            case "temperature":
            {
                if ( this.temperatureTopics != null )
                {
                    for ( MPLiveTopic temperatureTopic : this.temperatureTopics )
                    {
                        this.liveDataManager.unsubscribeTopic( temperatureTopic );
                    }
                    this.temperatureTopics = null;
                }
                this.temperatureListener = null;
                break;
            }
            case "count":
            {
                if ( this.countTopics != null )
                {
                    for ( MPLiveTopic countTopic : this.countTopics )
                    {
                        this.liveDataManager.unsubscribeTopic( countTopic );
                    }
                    this.countTopics = null;
                }
                this.countListener = null;
                break;
            }
            case "co2":
            {
                if ( this.co2Topics != null )
                {
                    for ( MPLiveTopic co2Topic : this.co2Topics )
                    {
                        this.liveDataManager.unsubscribeTopic( co2Topic );
                    }
                    this.co2Topics = null;
                }
                this.co2Listener = null;
                break;
            }
            case "humidity":
            {
                if ( this.humidityTopics != null )
                {
                    for ( MPLiveTopic humidityTopic : this.humidityTopics )
                    {
                        this.liveDataManager.unsubscribeTopic( humidityTopic );
                    }
                    this.humidityTopics = null;
                }
                this.humidityListener = null;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Each init method replaces the list with a new empty one. That marks the domain as subscribed
     * and leaves the first sync to subscribe every visible topic.
     */
    private void initAvailabilityTopics() { this.availabilityTopics = new ArrayList<>(); }

    private void initCo2Topics() { this.co2Topics = new ArrayList<>(); }

    private void initCountTopics() { this.countTopics = new ArrayList<>(); }

    private void initHumidityTopics() { this.humidityTopics = new ArrayList<>(); }

    /**
     * Hooks up three sources: camera events drive the subscription refresh, live updates are sent
     * to the domain listeners, and pending map location updates trigger badge drawing.
     */
    private void registerListeners()
    {
        this.mapListeners.addCameraEventListener( (MPCameraEventListener) this::onCameraEvent );
        // Updates are dropped before QuadaRix is initialized or when no location has the update's
        // id. Otherwise the topic's domain type picks one listener, and a domain without a
        // listener is ignored.
        this.liveDataManager.setOnReceivedLiveUpdateListener( ( topic, liveUpdate ) -> {
            if ( QuadaRix.isInitialized() )
            {
                MPLocation location = QuadaRix.getLocationById( liveUpdate.getId() );
                if ( location != null )
                {
                    if ( topic.getDomainType().equals( "occupancy" ) )
                    {
                        if ( this.occupancyListener != null )
                        {
                            this.occupancyListener.onLocationReceivedLiveUpdate( location );
                            // A domain type string matches only one branch, so each return just
                            // skips the remaining comparisons.
                            return;
                        }
                    }
                    if ( topic.getDomainType().equals( "availability" ) )
                    {
                        if ( this.availabilityListener != null )
                        {
                            this.availabilityListener.onLocationReceivedLiveUpdate( location );
                            return;
                        }
                    }
                    if ( topic.getDomainType().equals( "position" ) )
                    {
                        if ( this.positionListener != null )
                        {
                            this.positionListener.onLocationReceivedLiveUpdate( location );
                            return;
                        }
                    }
                    if ( topic.getDomainType().equals( "temperature" ) )
                    {
                        if ( this.temperatureListener != null )
                        {
                            this.temperatureListener.onLocationReceivedLiveUpdate( location );
                            return;
                        }
                    }
                    if ( topic.getDomainType().equals( "count" ) )
                    {
                        if ( this.countListener != null )
                        {
                            this.countListener.onLocationReceivedLiveUpdate( location );
                            return;
                        }
                    }
                    if ( topic.getDomainType().equals( "co2" ) )
                    {
                        if ( this.co2Listener != null )
                        {
                            this.co2Listener.onLocationReceivedLiveUpdate( location );
                            return;
                        }
                    }
                    if ( topic.getDomainType().equals( "humidity" ) )
                    {
                        if ( this.humidityListener != null )
                        {
                            this.humidityListener.onLocationReceivedLiveUpdate( location );
                        }
                    }
                }
            }
        } );
        // Runs on the batch of locations about to be drawn. Every location with live updates gets
        // a badge, but only a visible one requests a refresh.
        this.mapListeners.registerLocationUpdater( (OnWillUpdateLocationsOnMap) locations -> {
            boolean shouldRefresh = false;
            for ( MPLocation location : locations )
            {
                if ( !location.getLiveUpdates().isEmpty() )
                {
                    this.updateLocationBadge( location );
                    if ( this.locationSource.getVisibleLocations().contains( location ) )
                    {
                        shouldRefresh = true;
                    }
                }
            }

            // At most one refresh per batch, posted to the main looper 50 ms later rather than run
            // on the calling thread.
            if ( shouldRefresh )
            {
                new Handler( Looper.getMainLooper() ).postDelayed( () -> {
                    locationSource.refresh();
                }, 50 );
            }
        } );
    }

    private void initOccupancyTopics() { this.occupancyTopics = new ArrayList<>(); }

    private void initPositionTopics() { this.positionTopics = new ArrayList<>(); }

    private void initTemperatureTopics() { this.temperatureTopics = new ArrayList<>(); }

    /**
     * The network callback calls this together with setLiveDataActive; refreshSubscriptions needs
     * both.
     */
    void setLiveDataModel( final ActiveLiveDataModel liveDataModel ) {
        this.liveDataModel = liveDataModel;
    }

    LiveDataManager getLiveDataManager() {
        return this.liveDataManager;
    }

    /**
     * Entry point that runs the same background refresh as a real idle camera event.
     */
    void onCameraIdle()
    {
        this.onCameraEvent( MPCameraEvent.IDLE );
    }

    /**
     * Unsubscribes every held topic but clears the lists instead of nulling them. The domains and
     * listeners therefore stay subscribed, and the next idle event subscribes the visible topics
     * again.
     */
    void unsubscribeAll()
    {
        if ( this.availabilityTopics != null )
        {
            for ( MPLiveTopic topic : this.availabilityTopics )
            {
                this.liveDataManager.unsubscribeTopic( topic );
            }
            this.availabilityTopics.clear();
        }
        if ( this.occupancyTopics != null )
        {
            for ( MPLiveTopic topic : this.occupancyTopics )
            {
                this.liveDataManager.unsubscribeTopic( topic );
            }
            this.occupancyTopics.clear();
        }
        if ( this.positionTopics != null )
        {
            for ( MPLiveTopic topic : this.positionTopics )
            {
                this.liveDataManager.unsubscribeTopic( topic );
            }
            this.positionTopics.clear();
        }
        if ( this.temperatureTopics != null )
        {
            for ( MPLiveTopic topic : this.temperatureTopics )
            {
                this.liveDataManager.unsubscribeTopic( topic );
            }
            this.temperatureTopics.clear();
        }
        if ( this.countTopics != null )
        {
            for ( MPLiveTopic topic : this.countTopics )
            {
                this.liveDataManager.unsubscribeTopic( topic );
            }
            this.countTopics.clear();
        }
        if ( this.co2Topics != null )
        {
            for ( MPLiveTopic topic : this.co2Topics )
            {
                this.liveDataManager.unsubscribeTopic( topic );
            }
            this.co2Topics.clear();
        }
        if ( this.humidityTopics != null )
        {
            for ( MPLiveTopic topic : this.humidityTopics )
            {
                this.liveDataManager.unsubscribeTopic( topic );
            }
            this.humidityTopics.clear();
        }
        if ( this.allTopics != null )
        {
            for ( MPLiveTopic topic : this.allTopics )
            {
                this.liveDataManager.unsubscribeTopic( topic );
            }
            this.allTopics.clear();
        }
    }

    /**
     * Chooses between one combined sync and one sync per domain. The caller passes a snapshot of
     * the source's locations.
     */
    private void refreshSubscriptions( List<MPLocation> locations )
    {
        // onCameraEvent, the only caller, has already checked liveDataActive, and
        // isAllDomainsSubscribed also requires a model.
        if ( this.isAllDomainsSubscribed() )
        {
            if ( this.allTopics == null )
            {
                // Built once: collectTopics moves the per-domain entries into one list and empties
                // those lists. They stay non-null, so the all-domains count still holds.
                this.allTopics = this.collectTopics();
            }
            this.syncTopics( "any", this.allTopics, locations );
            return;
        }
        // A domain is synced only if it has a list here and the model lists its type. Subscribing
        // a type the model lacks creates a list that is never synced.
        if ( this.liveDataActive && this.liveDataModel != null && this.liveDataModel.getDomainTypes() != null )
        {
            if ( this.availabilityTopics != null && this.liveDataModel.getDomainTypes().contains( "availability" ) )
            {
                this.syncTopics( "availability", this.availabilityTopics, locations );
            }
            if ( this.occupancyTopics != null && this.liveDataModel.getDomainTypes().contains( "occupancy" ) )
            {
                this.syncTopics( "occupancy", this.occupancyTopics, locations );
            }
            if ( this.positionTopics != null && this.liveDataModel.getDomainTypes().contains( "position" ) )
            {
                this.syncTopics( "position", this.positionTopics, locations );
            }
            if ( this.temperatureTopics != null && this.liveDataModel.getDomainTypes().contains( "temperature" ) )
            {
                this.syncTopics( "temperature", this.temperatureTopics, locations );
            }
            if ( this.countTopics != null && this.liveDataModel.getDomainTypes().contains( "count" ) )
            {
                this.syncTopics( "count", this.countTopics, locations );
            }
            if ( this.co2Topics != null && this.liveDataModel.getDomainTypes().contains( "co2" ) )
            {
                this.syncTopics( "co2", this.co2Topics, locations );
            }
            if ( this.humidityTopics != null && this.liveDataModel.getDomainTypes().contains( "humidity" ) )
            {
                this.syncTopics( "humidity", this.humidityTopics, locations );
            }
        }
    }

    /**
     * Known types and "any" are cleared first. The combined list is then unsubscribed and nulled,
     * because clearing any domain breaks the all-domains condition, and a SubscriptionStopped
     * event is logged with the given type. Unknown types return before the combined list or the
     * log is touched.
     */
    void unsubscribe( final String domainType )
    {
        switch ( domainType )
        {
            case "availability":
            case "occupancy":
            case "position":
            case "temperature":
            case "count":
            case "co2":
            case "humidity":
                this.clearDomainTopics( domainType );
                break;
            case "any":
                // "any" clears each domain returned by getAllDomainTypes, one at a time.
                List<String> allDomains = this.getAllDomainTypes();
                for ( String s : allDomains )
                {
                    this.clearDomainTopics( s );
                }
                break;
            default:
                return;
        }
        if ( this.allTopics != null )
        {
            for ( MPLiveTopic topic : this.allTopics )
            {
                this.liveDataManager.unsubscribeTopic( topic );
            }
            this.allTopics = null;
        }
        LogEvent logEntry = LogEvent.create( LogDomain.LiveData, Event.SubscriptionStopped )
                .addParameter( "domain_type", domainType );
        Logger.getInstance().log( logEntry );
    }

    void setLiveDataActive( final boolean isActive ) {
        this.liveDataActive = isActive;
    }

    /**
     * Used by updateLocationBadge: true means the app handles this domain itself, so no default
     * badge is drawn for it. Unknown types give false.
     */
    private boolean hasListener( String domainType )
    {
        switch ( domainType )
        {
            case "occupancy":
                return occupancyListener != null;
            case "availability":
                return availabilityListener != null;
            case "position":
                return positionListener != null;
            case "temperature":
                return temperatureListener != null;
            case "count":
                return countListener != null;
            case "co2":
                return co2Listener != null;
            case "humidity":
                return humidityListener != null;
            default:
                return false;
        }
    }

    /**
     * MPCameraEventListener method. Refreshes the badges and the subscriptions once the camera goes idle.
     *
     * @param event the current camera event.
     */
    private void onCameraEvent( final MPCameraEvent event )
    {
        // Other camera events are ignored; subscribe and onCameraIdle also call this with IDLE.
        if ( event == MPCameraEvent.IDLE )
        {
            // The work runs off the calling thread. Runs can overlap, which is why syncTopics is
            // synchronized.
            TaskRunner.runInBackground( () -> {
                MapState mapState = this.mapHost.getMapState();
                MPLatLngBounds latLngBounds = mapState.getMapAccess().getVisibleBounds();
                // Without buildings, visible bounds and an active model, nothing is fetched or
                // synced, and the buildings and floor fields keep their previous values.
                if ( QuadaRix.getBuildings() != null && latLngBounds != null && this.liveDataActive )
                {
                    this.buildings = QuadaRix.getBuildings().getBuildingsInBounds( latLngBounds );
                    this.floorIndex = mapState.getFloorIndex();
                    // Copied so the badge loop and the subscription sync see the same snapshot
                    // even if the source changes.
                    List<MPLocation> locations = new ArrayList<>( this.locationSource.getLocations() );
                    for ( MPLocation location : locations )
                    {
                        // Only locations that already have a marker bitmap get badges.
                        if ( location != null && location.getMarkerBitmap() != null )
                        {
                            this.updateLocationBadge( location );
                        }
                    }
                    this.refreshSubscriptions( locations );
                }
            } );
        }
    }

    /**
     * Checks for and removes changes in a subscription list, and subscribes to the new topics.
     *
     * @param domainType The domain type
     * @param topicList  The current set of topics already subscribed to.
     * @param locations  The list of locations in the current viewport
     */
    private synchronized void syncTopics( final String domainType, List<LiveTopicCriteria> topicList,
                                          List<MPLocation> locations )
    {
        // Creating a building and location list, containing the current buildings and location
        // (locations) in the user viewport/floor
        List<LiveTopicCriteria> currentTopics = this.buildVisibleBuildingCriteria( domainType );
        // The wanted set is the visible building-floor criteria plus one criterion for each
        // non-null location.
        for ( MPLocation location : locations )
        {
            if ( location == null )
            {
                continue;
            }
            LiveTopicCriteria criteria = this.buildLocationCriteria( domainType, location );
            currentTopics.add( criteria );
        }

        // Detect change and remove outdated topics
        List<LiveTopicCriteria> toRemove = new ArrayList<>();
        // Criteria that are held and still wanted are removed from currentTopics, so after the
        // loop it holds only new ones; contains and remove rely on LiveTopicCriteria equality.
        // Example: held {A, B} and wanted {B, C} means A is unsubscribed, B is kept, C is
        // subscribed, and topicList ends as {B, C}.
        for ( LiveTopicCriteria topicCriteria : topicList )
        {
            if ( !currentTopics.contains( topicCriteria ) )
            {
                toRemove.add( topicCriteria );
            }
            else
            {
                currentTopics.remove( topicCriteria );
            }
        }
        for ( LiveTopicCriteria topicCriteria : toRemove )
        {
            this.liveDataManager.unsubscribeTopic( topicCriteria );
        }
        // topicList is the field's own list, so this edit changes the stored subscription state in
        // place.
        topicList.removeAll( toRemove );

        // Create and add new topics if necessary
        if ( currentTopics.size() > 0 )
        {
            // Only the new criteria are subscribed, in one batched call on a copy.
            this.liveDataManager.subscribeTopics( new ArrayList<>( currentTopics ) );
            topicList.addAll( currentTopics );
        }
    }

    /**
     * Collects all topics, making them ready for use in a group subscription for all domainTypes.
     */
    private List<LiveTopicCriteria> collectTopics()
    {
        // Entries keep their domain types; lists that are null add nothing.
        List<LiveTopicCriteria> topicList = new ArrayList<>();
        if ( this.availabilityTopics != null )
        {
            topicList.addAll( this.availabilityTopics );
            // Cleared, not nulled, so isAllDomainsSubscribed keeps counting the domain.
            this.availabilityTopics.clear();
        }
        if ( this.occupancyTopics != null )
        {
            topicList.addAll( this.occupancyTopics );
            this.occupancyTopics.clear();
        }
        if ( this.positionTopics != null )
        {
            topicList.addAll( this.positionTopics );
            this.positionTopics.clear();
        }
        if ( this.temperatureTopics != null )
        {
            topicList.addAll( this.temperatureTopics );
            this.temperatureTopics.clear();
        }
        if ( this.countTopics != null )
        {
            topicList.addAll( this.countTopics );
            this.countTopics.clear();
        }
        if ( this.co2Topics != null )
        {
            topicList.addAll( this.co2Topics );
            this.co2Topics.clear();
        }
        if ( this.humidityTopics != null )
        {
            topicList.addAll( this.humidityTopics );
            this.humidityTopics.clear();
        }
        return topicList;
    }

    /**
     * A known type replaces the domain's list with an empty one and stores the listener, even if
     * the domain was already subscribed. An idle event then runs so the next sync subscribes the
     * visible topics.
     */
    void subscribe( final String domainType, boolean log, final OnLiveLocationUpdateListener listener )
    {
        switch ( domainType )
        {
            case "availability":
                this.initAvailabilityTopics();
                this.availabilityListener = listener;
                break;
            case "occupancy":
                this.initOccupancyTopics();
                this.occupancyListener = listener;
                break;
            case "position":
                this.initPositionTopics();
                this.positionListener = listener;
                break;
            case "temperature":
                this.initTemperatureTopics();
                this.temperatureListener = listener;
                break;
            case "count":
                this.initCountTopics();
                this.countListener = listener;
                break;
            case "co2":
                this.initCo2Topics();
                this.co2Listener = listener;
                break;
            case "humidity":
                this.initHumidityTopics();
                this.humidityListener = listener;
                break;
            case "any":
                // Each recursive call passes log = false, so only one SubscriptionStarted entry,
                // with type "any", is written. Each call still runs its own idle event, giving
                // eight background refreshes in total.
                List<String> domains = this.getAllDomainTypes();
                for ( String domain : domains )
                {
                    this.subscribe( domain, false, listener );
                }
                break;
            default:
                // Unknown types return with no state change, no log and no refresh.
                return;
        }
        if ( log )
        {
            LogEvent logEntry = LogEvent.create( LogDomain.LiveData, Event.SubscriptionStarted )
                    .addParameter( "domain_type", domainType );
            Logger.getInstance().log( logEntry );
        }

        onCameraEvent( MPCameraEvent.IDLE );
    }

    /**
     * Counts the non-null domain lists and compares that number with how many types the model
     * reports; only the counts are compared. For example, a model with 3 types and any 3
     * subscribed lists gives true, and with no model the result is false.
     */
    private boolean isAllDomainsSubscribed()
    {
        int subscribedDomains = 0;
        if ( this.availabilityTopics != null )
        {
            subscribedDomains += 1;
        }
        if ( this.positionTopics != null )
        {
            subscribedDomains += 1;
        }
        if ( this.occupancyTopics != null )
        {
            subscribedDomains += 1;
        }
        if ( this.temperatureTopics != null )
        {
            subscribedDomains += 1;
        }
        if ( this.countTopics != null )
        {
            subscribedDomains += 1;
        }
        if ( this.co2Topics != null )
        {
            subscribedDomains += 1;
        }
        if ( this.humidityTopics != null )
        {
            subscribedDomains += 1;
        }
        return ( this.liveDataModel != null && this.liveDataModel.getDomainTypes().size() == subscribedDomains );
    }

    /**
     * Returns a new list in a fixed order on each call; the "any" cases in subscribe and
     * unsubscribe walk it.
     */
    List<String> getAllDomainTypes()
    {
        List<String> domains = new ArrayList<>();
        domains.add( "availability" );
        domains.add( "occupancy" );
        domains.add( "humidity" );
        domains.add( "temperature" );
        domains.add( "co2" );
        domains.add( "count" );
        domains.add( "position" );
        return domains;
    }

    /**
     * Returns null when the building's floor map has no floor at floorIndex. "any" leaves the
     * domain type unset, so the criteria is not tied to one domain.
     */
    private LiveTopicCriteria buildBuildingCriteria(final String domainType, final MPBuilding building )
    {
        MPFloor f = building.getFloorMap().get( this.floorIndex );
        LiveTopicCriteria criteria = null;
        if ( f != null )
        {
            if ( domainType.equals( "any" ) )
            {
                criteria = LiveTopicCriteria.getBuilder( dataSetId )
                        .setBuildingId( building.getId() )
                        .setFloorId( f.getFloorId() ).build();
            }
            else
            {
                criteria = LiveTopicCriteria.getBuilder( dataSetId )
                        .setBuildingId( building.getId() )
                        .setFloorId( f.getFloorId() )
                        .setDomainType( domainType ).build();
            }
        }
        return criteria;
    }

    /**
     * Same shape as the building criteria but keyed by location id; it never returns null.
     */
    private LiveTopicCriteria buildLocationCriteria( final String domainType, final MPLocation location )
    {
        if ( domainType.equals( "any" ) )
        {
            return LiveTopicCriteria.getBuilder( dataSetId )
                    .setLocationId( location.getLocationId() ).build();
        }
        else
        {
            return LiveTopicCriteria.getBuilder( dataSetId )
                    .setLocationId( location.getLocationId() )
                    .setDomainType( domainType ).build();
        }
    }

    private void updateLocationBadge( MPLocation location )
    {
        // Without display rules no badge size can be found, so nothing is drawn.
        if ( QuadaRix.getMapControl().getDisplayRuleManager().get() == null ) {
            return;
        }
        if ( location == null ) {
            return;
        }
        MPDisplayRule displayRule = QuadaRix.getMapControl().getDisplayRuleManager().get().getLocationDisplayRule( location );
        if ( displayRule == null ) {
            return;
        }

        // The badge is half the rule's icon size, never below 30 px per side. For example, a 100 ×
        // 40 icon gives 50 × 30, and a rule without an icon size keeps 30 × 30.
        int width = 30;
        int height = 30;
        if ( displayRule.getIconWidthPx() != null && displayRule.getIconHeightPx() != null ) {
            width = Math.max( displayRule.getIconWidthPx() / 2, 30 );
            height = Math.max( displayRule.getIconHeightPx() / 2, 30 );
        }
        // Text size 28 and white text apply to both numeric and text badges.
        int badgeTextSize = 28;
        Typeface typeface = Typeface.createFromFile("/system/fonts/DroidSans.ttf");
        int textColor = Color.WHITE;

        final TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias( true );
        textPaint.setTextSize( badgeTextSize );
        textPaint.setTypeface( typeface );
        textPaint.setColor( textColor );

        Bitmap badgeBitmap = null;
        // A domain whose listener is set is left to that listener, so its update is treated as
        // absent here.
        LiveUpdate occupancyLiveUpdate = !this.hasListener( "occupancy" ) ? location.getLiveUpdate( "occupancy" ) : null;
        LiveUpdate availabilityLiveUpdate = !this.hasListener( "availability" ) ? location.getLiveUpdate( "availability" ) : null;

        // With both updates, the availability flag and the people count choose the badge.
        // Available with 0 people gives the available badge; available with 3 people gives the
        // number 3 on BADGE_COLOR. Not available with 0 people gives 0 on BADGE_COLOR; not
        // available with people gives the unavailable badge.
        if ( occupancyLiveUpdate != null && availabilityLiveUpdate != null )  {
            // We have both availability and occupancy
            AvailabilityProperty a = availabilityLiveUpdate.getAvailabilityProperty();
            OccupancyProperty o = occupancyLiveUpdate.getOccupancyProperties();

            if ( a.isAvailable() ) { // Room is available
                if ( o.getNoOfPeople() < 1 ) {
                    // Empty. Display default green.
                    badgeBitmap = MPLiveBadge.getAvailabilityBadge( width, height, true ); // Green
                }
                else { // Room is available, but people are counted by sensor
                    badgeBitmap = MPLiveBadge.getNaturalNumericBadge( o.getNoOfPeople(), textPaint, BADGE_COLOR );
                }
            }
            else { // Room is reported as not available
                if ( o.getNoOfPeople() < 1 ) {
                    // Room is empty
                    badgeBitmap = MPLiveBadge.getNaturalNumericBadge( o.getNoOfPeople(), textPaint, BADGE_COLOR );
                }
                else {
                    // Room is taken
                    badgeBitmap = MPLiveBadge.getAvailabilityBadge( width, height, false ); // Red
                }
            }
        }
        else {
            // Single-source order is occupancy, then availability, then temperature, CO2,
            // humidity, and count last; only the first update present is drawn.
            if ( occupancyLiveUpdate != null ) {
                // Get the number of persons in the room, and just display the number
                badgeBitmap = MPLiveBadge.getNaturalNumericBadge( occupancyLiveUpdate.getOccupancyProperties().getNoOfPeople(), textPaint, null );
            }
            else if ( availabilityLiveUpdate != null ) {
                boolean isRoomAvailable = availabilityLiveUpdate.getAvailabilityProperty().isAvailable();
                badgeBitmap = MPLiveBadge.getAvailabilityBadge( width, height, isRoomAvailable ); // Either red or green
            }
            else {
                LiveUpdate temperatureLiveUpdate = !this.hasListener( "temperature" ) ? location.getLiveUpdate( "temperature" ) : null;
                LiveUpdate countLiveUpdate = !this.hasListener( "count" ) ? location.getLiveUpdate( "count" ) : null;
                LiveUpdate co2LiveUpdate = !this.hasListener( "co2" ) ? location.getLiveUpdate( "co2" ) : null;
                LiveUpdate humidityLiveUpdate = !this.hasListener( "humidity" ) ? location.getLiveUpdate( "humidity" ) : null;

                if ( temperatureLiveUpdate != null ) { // Temperature live update
                    badgeBitmap = MPLiveBadge.getTextBadge( temperatureLiveUpdate.getTemperatureProperty().getLocalizedString(), textPaint, null );
                }
                else if ( co2LiveUpdate != null ) { // CO2 live update
                    // The ppm value is shown as Double.toString output, so 412 reads "412.0".
                    final String co2PpmString = Double.toString( co2LiveUpdate.getCO2Property().getPPM() );
                    badgeBitmap = MPLiveBadge.getTextBadge( co2PpmString, textPaint, null );
                }
                else if ( humidityLiveUpdate != null ) { // Humidity live update
                    badgeBitmap = MPLiveBadge.getTextBadge( humidityLiveUpdate.getHumidityProperty().getRelativeHumidityString(), textPaint, null );
                }
                else if ( countLiveUpdate != null ) { // Just show the count
                    badgeBitmap = MPLiveBadge.getNaturalNumericBadge( countLiveUpdate.getCountProperty().getCount(), textPaint, null );
                }
            }
        }

        // No badge is added when none of the domains has a usable update; otherwise it becomes a
        // marker icon aligned left-bottom.
        if (badgeBitmap != null) {
            // Do MarkerIcon wrapping
            MarkerIcon markerIcon = new MarkerIcon(badgeBitmap, MPAlign.LEFT_BOTTOM);
            location.addIcon(markerIcon);
        }
    }

    /**
     * Returns an empty list when the projection can't be read, and syncTopics then uses location
     * criteria alone.
     */
    private List<LiveTopicCriteria> buildVisibleBuildingCriteria(final String domainType )
    {
        List<LiveTopicCriteria> visibleRegionCriteria = new ArrayList<>();
        MPVisibleRegion visibleRegion = null;
        try
        {
            // The map projection can throw IllegalStateException; it is logged and the region
            // stays null.
            visibleRegion = this.mapHost.getMapState().getMapAccess().getProjection().getVisibleRegion();
        }
        catch ( IllegalStateException e )
        {
            MPDebugLog.LogE( LOG_TAG, "IllegalStateException caught: " + e.getMessage() );
        }

        if ( visibleRegion != null )
        {
            // The corners are added in ring order (far-left, far-right, near-right, near-left) so
            // the polygon does not cross itself.
            List coordinateList = new ArrayList<>();
            coordinateList.add( visibleRegion.farLeft );
            coordinateList.add( visibleRegion.farRight );
            coordinateList.add( visibleRegion.nearRight );
            coordinateList.add( visibleRegion.nearLeft );

            // Example: a viewport area of 10,000 means a floor needs an area of at least 500 to
            // count.
            final double userViewportArea = GeoMath.absolutePolygonArea( coordinateList );
            // Copied because onCameraEvent reassigns the field from a background task.
            final List<MPBuilding> currentBuildings = new ArrayList<>( this.buildings );
            for ( MPBuilding building : currentBuildings )
            {
                // This check uses getFloorByIndex, but buildBuildingCriteria uses the floor map. A
                // floor found here but missing there yields null and is skipped.
                MPFloor f = building.getFloorByIndex( this.floorIndex );
                if ( f != null && f.getGeometry().getArea() >= userViewportArea * 0.05 ) // Make sure the building floor covers at least 5% of the current viewport
                {
                    LiveTopicCriteria criteria = this.buildBuildingCriteria( domainType, building );
                    if ( criteria != null )
                    {
                        visibleRegionCriteria.add( criteria );
                    }
                }
            }
        }
        return visibleRegionCriteria;
    }
}
