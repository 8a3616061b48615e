package com.quadarix.livedata;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quadarix.core.MPDebugLog;
import com.quadarix.core.MPJsonParser;
import com.quadarix.core.MPLocationSource;
import com.quadarix.core.QuadaRix;
import com.quadarix.core.errors.MIError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * This class is the main entry point into working with Live Data.
 * It is responsible for connecting and maintaining association with the Live Data service.
 * In most cases it should be possible to use only this class directly to support the use-case of displaying Live Data on a map.
 * In such case the app further needs to subscribe to the individual updates.
 * To get the updates from Live Data Manager, set the listeners, like so: {@link #setOnReceivedLiveUpdateListener(OnReceivedLiveUpdateListener)}
 * To subscribe to a topic, you need to call either: {@link #subscribeTopic(MPLiveTopic)} or {@link #subscribeTopics(List)}
 * To unsubscribe use {@link #unsubscribeTopic(MPLiveTopic)}
 * You can read more about the Topics in: {@link MPLiveTopic}
 * For Live Data to work properly it's crucial to be connected to Publisher. The connection is handled by the Subscription Client.
 * Because of that it is recommended to reuse the connection by subscribing to multiple topics, instead of one topic per connection.
 * <p>
 * Whenever the Live data updates become stale (last received timestamp is too old) Live Data Manager will request for current data
 * to keep the data in sync. Currently the data is considered to be stale if the timestamp is older than 10 minutes.
 * <p>
 * As long as the application is alive Live Data Manager will try to stay connected when needed in the background. Once the Live Data Manager detects
 * that the application is no longer alive by subscribing to {@link android.app.Application.ActivityLifecycleCallbacks } it will disconnect to reduce unnecessary load.
 * <p>
 * Moreover {@link QuadaRix} is integrated with LiveDataManager and knows how to initialize it and how to present the Live Data Topics.
 */
public class LiveDataManager implements SubscriptionClientListener, AppStateMonitor.AppStateListener
{
    private static String apiKey;

    private static final String logTag = LiveDataManager.class.getSimpleName();

    private static LiveDataManager instance;
    private static boolean initialized = false;

    private final SubscriptionClient subscriptionClient = new MqttSubscriptionClient();

    private final List<OnErrorListener> errorListeners = Collections.synchronizedList( new ArrayList<>( 1 ) );
    private final List<OnLiveDataManagerStateChangedListener> stateListeners = Collections.synchronizedList( new ArrayList<>( 1 ) );
    private final List<OnReceivedLiveUpdateListener> updateListeners = Collections.synchronizedList( new ArrayList<>( 1 ) );

    private final List<OnTopicSubscribedListener> topicSubscribedListeners = Collections.synchronizedList( new ArrayList<>( 1 ) );
    private final List<OnTopicSubscribeErrorListener> topicSubscribeErrorListeners = Collections.synchronizedList( new ArrayList<>( 1 ) );

    private final List<OnTopicUnsubscribedListener> topicUnsubscribedListeners = Collections.synchronizedList( new ArrayList<>( 1 ) );
    private final List<OnTopicUnsubscribeErrorListener> topicUnsubscribeErrorListeners = Collections.synchronizedList( new ArrayList<>( 1 ) );

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ROOT);

    private long lastReceivedTimestamp;

    private final List<MPLiveTopic> subscribedTopics = Collections.synchronizedList( new ArrayList<>() );
    private final List<MPLiveTopic> pendingSubscribeTopics = new ArrayList<>();
    private final List<MPLiveTopic> pendingUnsubscribeTopics = new ArrayList<>();

    private final ConcurrentHashMap<MPLiveTopic, LiveUpdate> latestUpdates = new ConcurrentHashMap<>();

    private final List<MPLiveTopic> topicsAwaitingData = Collections.synchronizedList(new ArrayList<>());

    private final AppStateMonitor lifecycleObserver = new AppStateMonitor( this );

    private boolean appActive;

    private LiveDataManager(Application application)
    {
        this();

        application.registerActivityLifecycleCallbacks( lifecycleObserver );
    }

    /**
     * Returns the state of the LiveDataManager
     *
     * @return LiveDataManagerState which represents the current state of the Live Data Manager
     */
    public LiveDataManagerState getLiveDataManagerState()
    {
        // CONNECTING is inferred rather than reported. It means the client is not connected while
        // at least one topic is subscribed.
        if ( subscriptionClient.isConnected() ) {
            return LiveDataManagerState.CONNECTED;
        } else if ( !subscriptionClient.isConnected() && !subscribedTopics.isEmpty() ) {
            return LiveDataManagerState.CONNECTING;
        } else {
            return LiveDataManagerState.DISCONNECTED;
        }
    }

    /**
     * Returns the list of topics which are subscribed
     *
     * @return List&lt;MPLiveTopic&gt; of topics which are subscribed
     */
    public List<MPLiveTopic> getSubscribedTopics()
    {
        // Returns the live synchronized list, not a copy. Callers that iterate it must hold its
        // lock.
        return subscribedTopics;
    }

    @Override
    public void onApplicationStateChanged( boolean active )
    {
        MPDebugLog.LogI( logTag, "ApplicationStateChanged active: " + active);

        // Lifecycle changes are ignored until the subscription client exists. Connecting also
        // requires QuadaRix to be initialized.
        if ( !subscriptionClient.hasClient() ) {
            return;
        }

        if ( active && QuadaRix.isInitialized() ) {

            // Connecting and resubscribing run on a new thread rather than on the thread
            // delivering the lifecycle callback.
            Runnable runnable = () -> {

                this.appActive = true;
                this.connect();
                this.resubscribeTopics();
            };

            new Thread( runnable ).start();
        } else {
            // appActive must be cleared before disconnect() is called, because disconnect only
            // acts while appActive is false.
            this.appActive = false;
            this.disconnect();
        }
    }

    @Override
    public void onError( MIError error )
    {
        // Listeners are copied under the list's lock and called outside it. This lets a callback
        // register further listeners without a ConcurrentModificationException or holding the lock
        // during the call.
        List<OnErrorListener> listeners;
        synchronized ( errorListeners ) {
            listeners = new ArrayList<>( errorListeners );
        }

        for ( OnErrorListener e : listeners ) {
            e.onError( error );
        }

        int errorCode = error.code;

        // Only codes 6000 and 6001 trigger a retry, and only while the app is active, so a
        // backgrounded app does not reconnect. The sleep blocks the thread that delivered the
        // error for two seconds before reconnecting.
        if ( ( errorCode == 6000 ||
                errorCode == 6001 ) && this.appActive ) {

            try {
                Thread.sleep( 2000 );
            } catch ( InterruptedException e ) {
                e.printStackTrace();
            }

            this.reconnect();
        }
    }

    @Override
    public void onLiveUpdateReceived( MPLiveTopic topic, LiveUpdate latestUpdate )
    {
        // While any topic is still awaiting its initial fetch, live messages are only merged into
        // latestUpdates and not delivered. An incoming update replaces the stored one unless the
        // stored one is strictly newer. For example, a stored 200 beats an incoming 150, while an
        // incoming 200 replaces it. The held updates go out together through notifyLiveUpdates
        // once the last fetch completes.
        if ( topicsAwaitingData.size() > 0 ) {
            if (latestUpdates.containsKey(topic) &&
                    latestUpdates.get(topic).getLastModifiedTimestamp() > latestUpdate.getLastModifiedTimestamp() ) {
                return;
            }

            latestUpdates.put( topic, latestUpdate );
        }

        // This is checked separately from the merge above, so the update is held back whenever
        // anything is still awaiting data. With nothing awaiting, the update goes straight to the
        // location sources and listeners and is not stored in latestUpdates.
        if ( !topicsAwaitingData.isEmpty() ) {
            return;
        }

        List<MPQuadaRixLiveLocationSource> liveLocationSources = getLiveLocationSources();

        for ( MPQuadaRixLiveLocationSource locationSource : liveLocationSources ) {
            if ( locationSource != null ) {
                locationSource.applyLiveUpdate( latestUpdate );
            }
        }

        this.updateLastReceivedTimestamp( latestUpdate.getLastModifiedTimestamp() );

        List<OnReceivedLiveUpdateListener> listeners;
        synchronized (updateListeners) {
            listeners = new ArrayList<>(updateListeners);
        }

        for ( OnReceivedLiveUpdateListener e : listeners ) {
            e.onLiveUpdateReceived( topic, latestUpdate );
        }
    }

    @Override
    public void onSubscriptionClientStateChanged( SubscriptionClientState state )
    {
        List<OnLiveDataManagerStateChangedListener> listeners;
        synchronized (stateListeners) {
            listeners = new ArrayList<>(stateListeners);
        }

        switch (state) {
            case CONNECTING:
                for ( OnLiveDataManagerStateChangedListener e :
                        listeners ) {
                    e.onLiveDataManagerStateChanged( LiveDataManagerState.CONNECTING );
                }
                break;
            case CONNECTED:
                for ( OnLiveDataManagerStateChangedListener e :
                        listeners ) {
                    e.onLiveDataManagerStateChanged( LiveDataManagerState.CONNECTED );
                }
                break;
            case DISCONNECTING:
                for ( OnLiveDataManagerStateChangedListener e :
                        listeners ) {
                    e.onLiveDataManagerStateChanged( LiveDataManagerState.DISCONNECTING );
                }
                break;
            case DISCONNECTED:
                for ( OnLiveDataManagerStateChangedListener e :
                        listeners ) {
                    e.onLiveDataManagerStateChanged( LiveDataManagerState.DISCONNECTED );
                }
                break;
        }
    }

    @Override
    public void onTopicSubscribeError( MIError error, MPLiveTopic topic )
    {

        // A failed topic leaves the pending set, so notifyTopicSubscribed stops treating it as
        // pending.
        pendingSubscribeTopics.remove( topic );

        List<OnTopicSubscribeErrorListener> listeners;
        synchronized (topicSubscribeErrorListeners) {
            listeners = new ArrayList<>(topicSubscribeErrorListeners);
        }

        for ( OnTopicSubscribeErrorListener listener : listeners ) {
            listener.onTopicSubscribeError( error, topic );
        }
    }

    @Override
    public void onTopicSubscribed( MPLiveTopic topic )
    {
        // A topic moves to subscribedTopics only if it was pending. The broker acknowledging an
        // already-subscribed topic changes no state.
        if ( pendingSubscribeTopics.contains( topic ) ) {
            pendingSubscribeTopics.remove( topic );
            subscribedTopics.add( topic );
        }

        this.notifyTopicSubscribed( topic );
    }

    @Override
    public void onTopicUnsubscribeError( MIError error, MPLiveTopic topic )
    {
        // A failed unsubscribe keeps the topic marked as pending unsubscribe. It also stays in
        // subscribedTopics.
        pendingUnsubscribeTopics.add( topic );

        List<OnTopicUnsubscribeErrorListener> listeners;
        synchronized (topicUnsubscribeErrorListeners) {
            listeners = new ArrayList<>(topicUnsubscribeErrorListeners);
        }

        for ( OnTopicUnsubscribeErrorListener listener : listeners ) {
            listener.onTopicUnsubscribeError( error, topic );
        }
    }

    @Override
    public void onTopicUnsubscribed( MPLiveTopic topic )
    {
        pendingUnsubscribeTopics.remove(topic );
        subscribedTopics.remove( topic );

        // no need to be connected since we are not subscribed to any topic
        if ( subscribedTopics.size() == 0 ) {
            disconnect();
        }

        List<OnTopicUnsubscribedListener> listeners;
        synchronized (topicUnsubscribedListeners) {
            listeners = new ArrayList<>( topicUnsubscribedListeners );
        }

        for ( OnTopicUnsubscribedListener listener : listeners ) {
            listener.onTopicUnsubscribed( topic );
        }
    }

    /**
     * Indicates to the API client that a subscription state has changed.
     * The possible states of the subscription are (see {@link OnLiveDataManagerStateChangedListener}
     *
     * @param listener OnLiveDataManagerStateChangedListener
     */
    public void setOnLiveDataManagerStateChangedListener(OnLiveDataManagerStateChangedListener listener)
    {
        // Registration is add-if-absent under the lock, so registering the same listener twice has
        // no effect. This applies to every listener setter here.
        synchronized (stateListeners) {
            if(!stateListeners.contains(listener)){
                stateListeners.add(listener);
            }
        }
    }

    /**
     * Triggered when an object's live state data is received.
     *
     * @param listener OnReceivedLiveUpdateListener
     */
    public void setOnReceivedLiveUpdateListener(OnReceivedLiveUpdateListener listener)
    {
        synchronized (updateListeners) {
            if(!updateListeners.contains(listener)){
                updateListeners.add(listener);
            }
        }
    }

    /**
     * Indicates to the API client that a subscription to a topic was successful and live data for that
     * topic can now be expected to be received.
     *
     * @param listener OnTopicSubscribedListener
     */
    public void setOnTopicSubscribedListener(OnTopicSubscribedListener listener)
    {
        synchronized (topicSubscribedListeners) {
            if(!topicSubscribedListeners.contains(listener)){
                topicSubscribedListeners.add(listener);
            }
        }
    }

    /**
     * Indicates to the API client that a subscribe error has occurred. In this case no data will be
     * received for this topic. If further status should be required about a subscription, it is
     * up to the SDK client (this API) to find out, e.g. by attempting to get a live data entry.
     *
     * @param listener OnTopicSubscribeErrorListener
     */
    public void setOnTopicSubscribeErrorListener(OnTopicSubscribeErrorListener listener)
    {
        synchronized (topicSubscribeErrorListeners) {
            if(!topicSubscribeErrorListeners.contains(listener)){
                topicSubscribeErrorListeners.add(listener);
            }
        }
    }

    /**
     * Indicates to the API client that an unsubscription to a topic was successful and live data for that
     * topic should no longer be expected to be received.
     *
     * @param listener OnTopicUnsubscribedListener
     */
    public void setOnTopicUnsubscribedListener(OnTopicUnsubscribedListener listener)
    {
        synchronized (topicUnsubscribedListeners) {
            if(!topicUnsubscribedListeners.contains(listener)){
                topicUnsubscribedListeners.add(listener);
            }
        }
    }

    /**
     * Indicates to the API client that an unsubscribe error has occurred. In this case no unsubscription will happen.
     * If further status should be required about a subscription, it is up to the SDK client (this
     * API) to find out, e.g. by attempting to get a live data entry.
     *
     * @param listener OnTopicUnsubscribeErrorListener
     */
    public void setOnTopicUnsubscribeErrorListener(OnTopicUnsubscribeErrorListener listener)
    {
        synchronized (topicUnsubscribeErrorListeners) {
            if(!topicUnsubscribeErrorListeners.contains(listener)){
                topicUnsubscribeErrorListeners.add(listener);
            }
        }
    }

    /**
     * Indicates to the API client that an error has occurred. If the error occurs during the
     * subscription/unsubscription process the API client can expect to find more detailed information
     * in the log.
     *
     * @param listener OnErrorListener
     */
    public void setOnErrorListener(OnErrorListener listener)
    {
        synchronized (errorListeners) {
            if(!errorListeners.contains(listener)){
                errorListeners.add(listener);
            }
        }
    }

    /**
     * <p>
     * Use this method to subscribe to a topic if needed.
     *
     * @param topic an MPLiveTopic that is to be subscribed
     */
    public void subscribeTopic( MPLiveTopic topic )
    {
        subscribeTopicInternal( topic, true );
    }

    /**
     * <p>
     * Use this method to subscribe to a topic if needed.
     *
     * @param topics topics MPLiveTopics are to be subscribed
     */
    public void subscribeTopics( List<MPLiveTopic> topics )
    {
        subscribeTopicsInternal( topics, true );
    }

    private void subscribeTopicsInternal( List<MPLiveTopic> topics, boolean prefetch )
    {

        synchronized (subscribedTopics) {
            for ( MPLiveTopic topic : topics ) {
                if ( !subscribedTopics.contains( topic ) ) {
                    pendingSubscribeTopics.add( topic );
                }
            }
        }

        connect();

        // The fetch is started before the subscribe requests, so the topics are already in
        // topicsAwaitingData when live messages begin to arrive. That way those messages are
        // buffered instead of being applied ahead of the fetched state.
        try {
            fetchTopicsData( topics, prefetch );

            // A subscribe request is sent for every topic, including ones already subscribed. Only
            // the topics that are not yet subscribed were marked pending above.
            for ( MPLiveTopic topic : topics ) {
                subscriptionClient.subscribeTopic( topic );
            }
        } catch (Exception e) {
            e.printStackTrace();

            for ( MPLiveTopic topic : topics ) {
                onTopicSubscribeError( new MIError( 6002, e.getMessage() ), topic );
            }
        }
    }

    /**
     * Use this method to unsubscribe to a topic that you no longer need
     *
     * @param topic an MPLiveTopic that is to be unsubscribed
     */
    public void unsubscribeTopic( MPLiveTopic topic )
    {
        if ( subscribedTopics.contains( topic ) ) {

            pendingUnsubscribeTopics.add( topic );

            try {
                subscriptionClient.unsubscribeTopic( topic );
            } catch (Exception e) {
                e.printStackTrace();

                List<OnTopicUnsubscribeErrorListener> listeners;
                synchronized (topicUnsubscribeErrorListeners) {

                    listeners = new ArrayList<>(topicUnsubscribeErrorListeners);
                }

                for ( OnTopicUnsubscribeErrorListener listener : listeners ) {
                    listener.onTopicUnsubscribeError( new MIError( 6003, e.getMessage() ), topic );
                }
            }
        }
    }

    private void connect()
    {
        try {
            // Setting appActive here makes disconnect() a no-op until the app reports that it is
            // inactive again.
            appActive = true;

            // When the data is stale, the client connects with the stale flag and skips the
            // resubscribe here. When it is fresh, the current topics are resubscribed with a
            // timestamp-based fetch.
            if ( !subscriptionClient.isConnected() ) {
                boolean isDataStale = isDataStale();
                subscriptionClient.connect( isDataStale );

                if ( !isDataStale ) {
                    resubscribeTopics();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            List<OnErrorListener> listeners;
            synchronized (errorListeners) {
                listeners = new ArrayList<>(errorListeners);
            }

            for ( OnErrorListener e2 : listeners ) {
                e2.onError( new MIError( 6001, "Could not connect to Live Data" ) );
            }
        }
    }

    // Fetches the current data of the topic and keeps it marked as awaiting data until the fetch completes
    private void fetchTopicData( MPLiveTopic topic, boolean refetchData )
    {
        // The topic stays in topicsAwaitingData until onTopicDataFetched or handleSubscribeFailure
        // removes it. Adding it only if absent keeps a single entry per topic.
        if ( !topicsAwaitingData.contains( topic ) ) {
            topicsAwaitingData.add( topic );
        }

        final String topicStr = topic.topicString();
        // The timestamp is null when a full refetch is requested or when nothing has been received
        // yet (zero or below). Otherwise it is formatted as yyyy-MM-dd'T'HH:mm:ss.SSS in the
        // device's default time zone, with no zone suffix. The shared SimpleDateFormat is not
        // thread safe, so calls to it must not overlap.
        String storedTimestamp = ( refetchData || lastReceivedTimestamp <= 0 ) ? null : dateFormat.format( new Date( lastReceivedTimestamp ) );

        // Cisco DNA topics complete at once with an empty list. This still removes them from
        // topicsAwaitingData and can release any buffered updates.
        if ( topic instanceof CiscoDNATopic ) {

            // No initial fetch for Cisco DNA topics
            onTopicDataFetched( topic, new ArrayList<>() );

        } else {

            // default request for LiveTopic types
            LiveDataRequest r = new LiveDataRequest();
            r.fetchTopicUpdates( topicStr, storedTimestamp, ( list, error ) -> {
                if ( error != null ) {
                    handleSubscribeFailure( topic );
                    return;
                }

                onTopicDataFetched( topic, list );
            } );
        }
    }

    // Fetches the current data of the topics and keeps them marked as awaiting data until the fetch completes
    private void fetchTopicsData( List<MPLiveTopic> topics, boolean refetchData )
    {
        for ( MPLiveTopic topic : topics ) {
            if ( !topicsAwaitingData.contains( topic ) ) {
                topicsAwaitingData.add( topic );
            }
        }

        List<String> topicsStr = new ArrayList<>();
        for ( MPLiveTopic topic : topics ) {
            topicsStr.add( topic.topicString() );
        }

        String storedTimestamp = ( refetchData || lastReceivedTimestamp <= 0 ) ? null : dateFormat.format( new Date( lastReceivedTimestamp ) );

        LiveDataRequest r = new LiveDataRequest();
        r.fetchTopicsUpdates( topicsStr, storedTimestamp, ( list, error ) -> {
            if ( error != null ) {
                handleSubscribeFailures( topics );
                return;
            }

            onTopicsDataFetched( topics, list );
        } );
    }

    /**
     * Setting initialized here makes getInstance() work after either initialize overload. Each
     * initialize call replaces the previous instance.
     */
    private LiveDataManager()
    {
        subscriptionClient.setSubscriptionListener( this );

        initialized = true;

        MPJsonParser.registerTypeAdapter(ActiveLiveDataModel.class, new ActiveLiveDataModel.ActiveLiveDataModelDeserializer());
        MPJsonParser.registerTypeAdapter(CiscoDNAEntry.class, new CiscoDNAEntry.CiscoDNAEntryDeserializer() );
        MPJsonParser.registerTypeAdapter(LiveUpdate.class, new LiveUpdate.LiveUpdateDeserializer());
    }

    /**
     * Initializes the Live Data Manager Singleton. This initialize should be automatically called by
     * the QuadaRix SDK.
     */
    public static void initialize()
    {
        // This overload registers no lifecycle callbacks and sets no API key.
        instance = new LiveDataManager();
    }

    /**
     * Initializes the Live Data Manager Singleton. This initialize should be automatically called by
     * the QuadaRix SDK.
     *
     * @param context application context
     * @param apiKey QuadaRix API key
     */
    public static void initialize(Context context, String apiKey)
    {
        // Only an Application can register activity lifecycle callbacks, so passing an Activity or
        // another Context fails here.
        if ( !( context instanceof Application ) ) {
            throw new IllegalArgumentException( "Context must be Application" );
        }

        instance = new LiveDataManager( (Application) context );

        LiveDataManager.apiKey = apiKey;
    }

    /**
     * Determines whether the LiveDataManager has been initialized or not
     *
     * @return boolean true if it has been initialized
     */
    public static boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Gets the Live Data Manager instance
     *
     * @return LiveDataManager instance
     */
    public static LiveDataManager getInstance()
    {
        if ( !initialized ) {
            throw new IllegalStateException( "LiveDataManager hasn't been initialized yet" );
        }

        return instance;
    }

    private void resubscribeTopics()
    {
        // Passes false as the prefetch flag, which becomes refetchData. The fetch then sends the
        // last received timestamp instead of null. The public subscribe methods pass true, so
        // their fetch never sends a timestamp.
        subscribeTopicsInternal( new ArrayList<>( subscribedTopics ), false );
    }

    /**
     * Returns true when no update has been received yet, or when the last one is older than ten
     * minutes.
     */
    private boolean isDataStale()
    {
        if ( lastReceivedTimestamp <= 0 ) {
            return true;
        }

        // The limit is 10 * 60 * 1000 = 600,000 ms.
        return (System.currentTimeMillis() - lastReceivedTimestamp) > 10 * 60 * 1000;
    }

    /**
     * Disconnects the LiveDataManager if the app is not active
     */
    private void disconnect()
    {
        if ( !appActive ) {
            // The disconnect is posted to the main looper. Errors from it are reported with code
            // 10.
            Runnable disconnectTask = () -> {
                try {
                    subscriptionClient.disconnect();
                } catch (Exception e) {
                    List<OnErrorListener> listeners;
                    synchronized ( errorListeners ) {
                        listeners = new ArrayList<>( errorListeners );
                    }

                    for ( OnErrorListener e2 : listeners ) {
                        e2.onError( new MIError( 10, "Could not disconnect to Live Data" ) );
                    }

                    e.printStackTrace();
                }
            };

            new Handler( Looper.getMainLooper() ).post( disconnectTask );
        }
    }

    /**
     * Reconnects the LiveDataManager
     */
    private void reconnect()
    {
        try {
            connect();
        } catch (Exception e) {
            e.printStackTrace();

            List<OnErrorListener> listeners;
            synchronized (errorListeners) {
                listeners = new ArrayList<>(errorListeners);
            }

            for ( OnErrorListener e2 : listeners ) {
                e2.onError( new MIError( 6001, "Could not connect to Live Data" ) );
            }
        }
    }

    private void onTopicDataFetched( MPLiveTopic topic, List<LiveUpdate> latestUpdates )
    {
        for ( LiveUpdate latestUpdate : latestUpdates ) {
            LiveTopic latestTopic = LiveTopicResolver.resolveTopic( latestUpdate );

            // Merge data for same live topic
            if ( this.latestUpdates.containsKey( latestTopic ) &&
                    this.latestUpdates.get( latestTopic ).getLastModifiedTimestamp() > latestUpdate.getLastModifiedTimestamp() ) {
                continue;
            }

            this.latestUpdates.put( latestTopic, latestUpdate );
        }

        this.topicsAwaitingData.remove( topic );

        // This may not notify, because notifyTopicSubscribed stays silent while the topic is still
        // pending or keyed in latestUpdates.
        this.notifyTopicSubscribed( topic );

        // Buffered updates are released only when no topic is left awaiting data. Overlapping
        // fetches therefore flush once, after the last one completes.
        if ( this.topicsAwaitingData.size() == 0 ) {
            notifyLiveUpdates();
        }
    }

    private void onTopicsDataFetched( List<MPLiveTopic> topics, List<LiveUpdate> latestUpdates )
    {
        for ( LiveUpdate latestUpdate : latestUpdates ) {
            LiveTopic latestTopic = LiveTopicResolver.resolveTopic( latestUpdate );

            // Merge data for same live topic
            if ( this.latestUpdates.containsKey( latestTopic ) &&
                    this.latestUpdates.get( latestTopic ).getLastModifiedTimestamp() > latestUpdate.getLastModifiedTimestamp() ) {
                continue;
            }

            this.latestUpdates.put( latestTopic, latestUpdate );
        }

        for ( MPLiveTopic topic : topics ) {
            this.topicsAwaitingData.remove( topic );
            this.notifyTopicSubscribed( topic );
        }

        if ( this.topicsAwaitingData.size() == 0 ) {
            notifyLiveUpdates();
        }
    }

    private void subscribeTopicInternal( MPLiveTopic topic, boolean prefetch )
    {

        if ( !subscribedTopics.contains( topic ) ) {
            pendingSubscribeTopics.add( topic );
        }

        connect();

        try {
            fetchTopicData( topic, prefetch );
            subscriptionClient.subscribeTopic( topic );
        } catch (Exception e) {
            e.printStackTrace();

            List<OnTopicSubscribeErrorListener> listeners;
            synchronized (topicSubscribeErrorListeners) {
                listeners = new ArrayList<>( topicSubscribeErrorListeners );
            }

            for ( OnTopicSubscribeErrorListener listener : listeners ) {
                listener.onTopicSubscribeError( new MIError( 6002, e.getMessage() ), topic );
            }
        }
    }

    private void handleSubscribeFailure( MPLiveTopic topic )
    {
        this.topicsAwaitingData.remove( topic );

        // Unsubscribe if we might already receive a latest update thru active subscription
        if ( this.subscribedTopics.contains( topic ) ) {
            // On a resubscribe the topic is already subscribed, so a failed fetch also
            // unsubscribes it.
            this.unsubscribeTopic( topic );
        }

        onTopicSubscribeError( new MIError( 6002, "Failed to subscribe to topic" ), topic );
    }

    private void handleSubscribeFailures( List<MPLiveTopic> topics )
    {
        for ( MPLiveTopic topic : topics ) {

            this.topicsAwaitingData.remove( topic );

            // Unsubscribe if we might already receive a latest update thru active subscription
            if ( this.subscribedTopics.contains( topic ) ) {
                this.unsubscribeTopic( topic );
            }

            onTopicSubscribeError( new MIError( 6002, "Failed to subscribe to topic" ), topic );
        }
    }

    /**
     * No notification is sent while the broker has not yet acknowledged the topic, or while
     * latestUpdates holds an entry keyed by it.
     */
    private void notifyTopicSubscribed( MPLiveTopic topic )
    {
        // Make sure we don't send false positive notifications
        if ( latestUpdates.containsKey( topic ) || pendingSubscribeTopics.contains( topic ) ) {
            return;
        }

        List<OnTopicSubscribedListener> listeners;
        synchronized (topicSubscribedListeners) {
            listeners = new ArrayList<>( topicSubscribedListeners );
        }

        for ( OnTopicSubscribedListener listener : listeners ) {
            listener.onTopicSubscribed( topic );
        }
    }

    private void notifyLiveUpdates()
    {
        // Every location source gets the whole merged snapshot, not only the newly fetched
        // updates.
        ArrayList<LiveUpdate> latestUpdates = new ArrayList<>( this.latestUpdates.values() );
        List<MPQuadaRixLiveLocationSource> liveLocationSources = getLiveLocationSources();

        for ( MPQuadaRixLiveLocationSource locationSource : liveLocationSources ) {
            if ( locationSource != null ) {
                locationSource.applyLiveUpdates( latestUpdates );
            }
        }

        List<OnReceivedLiveUpdateListener> listeners;
        synchronized (updateListeners) {
            listeners = new ArrayList<>( updateListeners );
        }

        // Each listener receives every stored entry. lastReceivedTimestamp advances during this
        // loop, so with no listener registered it is not advanced here.
        for ( OnReceivedLiveUpdateListener listener : listeners ) {
            for ( Map.Entry<MPLiveTopic, LiveUpdate> latestUpdate : this.latestUpdates.entrySet() ) {

                this.updateLastReceivedTimestamp( latestUpdate.getValue().getLastModifiedTimestamp() );
                listener.onLiveUpdateReceived( latestUpdate.getKey(), latestUpdate.getValue() );
            }
        }
    }

    private void updateLastReceivedTimestamp( long timestamp )
    {
        // The timestamp only ever increases. An older update never moves it back.
        if ( timestamp > lastReceivedTimestamp ) {
            lastReceivedTimestamp = timestamp;
        }
    }

    private List<MPQuadaRixLiveLocationSource> getLiveLocationSources()
    {
        List<MPQuadaRixLiveLocationSource> liveLocationSources = new ArrayList<>( 1 );

        // Venue location sources take precedence. The single QuadaRix location source is used
        // only when there are none. The result may be empty.
        if ( !QuadaRix.getQuadaRixVenueLocationSources().isEmpty() ) {
            for ( MPLocationSource locationSource : QuadaRix.getQuadaRixVenueLocationSources() ) {
                if ( locationSource instanceof MPQuadaRixLiveLocationSource ) {
                    liveLocationSources.add( (MPQuadaRixLiveLocationSource) locationSource );
                }
            }
        } else {
            MPLocationSource quadaRixLocationSource = QuadaRix.getQuadaRixLocationSource();

            if ( quadaRixLocationSource instanceof MPQuadaRixLiveLocationSource ) {
                liveLocationSources.add( (MPQuadaRixLiveLocationSource) quadaRixLocationSource );
            }
        }

        return liveLocationSources;
    }

    /**
     * Non-public API.
     *
     * @return apiKey
     */
    String getApiKey() {
        return apiKey;
    }

    /**
     * Gets the active live data from the live data client
     *
     * @param listener OnActiveLiveDataResultListener
     */
    public void getActiveLiveData(OnActiveLiveDataResultListener listener) {
        new LiveDataRequest().fetchActiveLiveData(listener);
    }}
