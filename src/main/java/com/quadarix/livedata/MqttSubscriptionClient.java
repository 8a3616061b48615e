/*
 * Connects to an MQTT broker whose address it fetches from the Live Data service on the first
 * connect, subscribes topics at QoS 1, and hands each parsed message to the listener with a topic
 * rebuilt from the update. The topics set records what should be subscribed: subscribeTopic and
 * unsubscribeTopic edit it, and every successful connect subscribes all of it again. connect
 * blocks, while subscribe and unsubscribe results arrive later through Paho action listeners.
 * Several paths call the listener without a null check, so it must be set before topics are
 * changed or a connection is used.
 */
package com.quadarix.livedata;

import com.quadarix.core.MPDebugLog;
import com.quadarix.core.MPJsonParser;
import com.quadarix.core.errors.MIError;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A {@link SubscriptionClient} on MQTT. The broker is the one that the Live Data service names
 * (see {@link ActiveLiveDataModel}); each message is a {@link LiveUpdate} as JSON.
 */
class MqttSubscriptionClient implements SubscriptionClient, MqttCallback
{
    private static final String TAG = MqttSubscriptionClient.class.getSimpleName();
    /**
     * At QoS 1 the broker delivers each message at least once, so the same update can arrive more
     * than once.
     */
    private static final int QOS = 1;
    private static final int CONNECT_TIMEOUT_S = 10;
    /** The granted QoS of a subscription that the broker refused */
    private static final int SUBSCRIBE_FAILURE = 0x80;

    /**
     * Insertion-ordered, so topics are subscribed again in the order they were added. The set is
     * synchronized because callers and Paho threads can reach it, and iterating it requires
     * holding its lock, as connect does.
     */
    private final Set<MPLiveTopic> topics = Collections.synchronizedSet( new LinkedHashSet<>() );
    private SubscriptionClientListener listener;
    /**
     * Created on the first connect and kept for every later reconnect, so the broker URL is
     * fetched only once.
     */
    private MqttAsyncClient client;

    @Override
    public void setSubscriptionListener( SubscriptionClientListener listener )
    {
        this.listener = listener;
    }

    @Override
    public boolean hasClient()
    {
        return client != null;
    }

    @Override
    public boolean isConnected()
    {
        MqttAsyncClient c = client;
        return c != null && c.isConnected();
    }

    @Override
    public synchronized void connect( boolean cleanSession ) throws Exception
    {
        if( isConnected() ) {
            return;
        }
        notifyState( SubscriptionClientState.CONNECTING );
        try {
            if( client == null ) {
                // A synchronous request, so connect blocks the calling thread for this fetch as
                // well as for the MQTT handshake.
                ActiveLiveDataModel model = new LiveDataRequest().fetchActiveLiveDataSync();
                if( model == null || model.getBrokerUrl() == null ) {
                    throw new IllegalStateException( "The Live Data service names no broker" );
                }
                // Each created client gets a new generated id, and a broker keys sessions by
                // client id, so cleanSession false can resume only a session started by this same
                // client object.
                MqttAsyncClient c = new MqttAsyncClient( model.getBrokerUrl(), MqttAsyncClient.generateClientId(), new MemoryPersistence() );
                c.setCallback( this );
                client = c;
            }
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession( cleanSession );
            options.setConnectionTimeout( CONNECT_TIMEOUT_S );
            client.connect( options ).waitForCompletion();
        } catch ( Exception e ) {
            // Any failure, including a missing broker, reports DISCONNECTED before it is rethrown,
            // so listeners are not left in CONNECTING.
            notifyState( SubscriptionClientState.DISCONNECTED );
            throw e;
        }
        notifyState( SubscriptionClientState.CONNECTED );

        List<MPLiveTopic> current;
        // Copied under the set's lock so that the Paho calls below run without holding it.
        synchronized( topics ) {
            current = new ArrayList<>( topics );
        }
        for( MPLiveTopic topic : current ) {
            // If a subscribe throws synchronously, the remaining topics are skipped and the
            // exception leaves connect after CONNECTED has already been reported.
            subscribe( topic );
        }
    }

    @Override
    public void disconnect() throws MqttException
    {
        if( !isConnected() ) {
            return;
        }
        notifyState( SubscriptionClientState.DISCONNECTING );
        client.disconnect( null, new IMqttActionListener()
        {
            @Override
            public void onSuccess( IMqttToken token )
            {
                notifyState( SubscriptionClientState.DISCONNECTED );
            }

            @Override
            public void onFailure( IMqttToken token, Throwable e )
            {
                // A disconnect can fail with the connection still open, so the state is read back
                // from the client.
                notifyState( isConnected() ? SubscriptionClientState.CONNECTED : SubscriptionClientState.DISCONNECTED );
                listener.onError( new MIError( 10, "Could not disconnect from Live Data" ) );
            }
        } );
    }

    @Override
    public void subscribeTopic( MPLiveTopic topic ) throws MqttException
    {
        // If subscribe throws, the topic is not recorded. A topic added while disconnected is
        // subscribed on the next connect.
        if( isConnected() ) {
            subscribe( topic );
        }
        topics.add( topic );
    }

    @Override
    public void unsubscribeTopic( MPLiveTopic topic ) throws MqttException
    {
        // Removed first, so a later connect will not subscribe it again even if the broker call
        // below fails.
        topics.remove( topic );
        if( !isConnected() ) {
            listener.onTopicUnsubscribed( topic );
            return;
        }
        client.unsubscribe( topic.topicString(), null, new IMqttActionListener()
        {
            @Override
            public void onSuccess( IMqttToken token )
            {
                listener.onTopicUnsubscribed( topic );
            }

            @Override
            public void onFailure( IMqttToken token, Throwable e )
            {
                listener.onTopicUnsubscribeError( new MIError( 6003, String.valueOf( e ) ), topic );
            }
        } );
    }

    private void subscribe( MPLiveTopic topic ) throws MqttException
    {
        client.subscribe( topic.topicString(), QOS, null, new IMqttActionListener()
        {
            @Override
            public void onSuccess( IMqttToken token )
            {
                // Paho reports success for an acknowledgement that refuses the topic, so the
                // granted QoS of the single topic is checked, and a refusal is routed to
                // onFailure.
                int[] granted = token.getGrantedQos();
                if( granted != null && granted.length > 0 && granted[0] == SUBSCRIBE_FAILURE ) {
                    onFailure( token, new MqttException( MqttException.REASON_CODE_SUBSCRIBE_FAILED ) );
                } else {
                    listener.onTopicSubscribed( topic );
                }
            }

            @Override
            public void onFailure( IMqttToken token, Throwable e )
            {
                listener.onTopicSubscribeError( new MIError( 6002, String.valueOf( e ) ), topic );
            }
        } );
    }

    private void notifyState( SubscriptionClientState state )
    {
        if( listener != null ) {
            listener.onSubscriptionClientStateChanged( state );
        }
    }

    /**
     * Paho calls this on its own thread, which must not wait for a reconnect, so the error is
     * handed on from a new thread.
     */
    @Override
    public void connectionLost( Throwable cause )
    {
        notifyState( SubscriptionClientState.DISCONNECTED );
        new Thread( () -> listener.onError( new MIError( 6000, "Live Data connection lost: " + cause ) ) ).start();
    }

    /**
     * A message that is not a live update is logged and dropped; an exception thrown here would
     * close the connection.
     */
    @Override
    public void messageArrived( String topic, MqttMessage message )
    {
        try {
            LiveUpdate update = MPJsonParser.parse( new String( message.getPayload(), StandardCharsets.UTF_8 ), LiveUpdate.class );
            if( update != null ) {
                // The topic comes from the update's own fields, not from the MQTT topic, so it
                // names the exact location even when a wildcard subscription delivered the
                // message. Because it is a LiveTopic, it never equals a LiveTopicCriteria that was
                // subscribed.
                listener.onLiveUpdateReceived( LiveTopicResolver.resolveTopic( update ), update );
            }
        } catch ( RuntimeException e ) {
            MPDebugLog.LogE( TAG, "Dropped the message on " + topic + ": " + e );
        }
    }

    @Override
    public void deliveryComplete( IMqttDeliveryToken token )
    {
        // This client publishes nothing.
    }
}
