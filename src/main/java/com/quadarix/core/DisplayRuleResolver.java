/*
 * Builds and looks up display rules, linked parent to child by weak references. At construction,
 * an SDK default rule is made, along with one SDK rule per MPSolutionDisplayRule parented to it.
 * initialize then adds the solution's main rule, its solution-specific and named rules, and the
 * per-location rules from the data. Lookups go from the app's custom rule to the location's data
 * rule, then the type rule, then the main rule. Because children keep their parents only weakly,
 * every parent must stay held in a field or map here, or values would stop resolving. Maps are
 * guarded by this object's lock, and change events are sent outside it.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the display rules of one API key's solution and finds the rule of each location.
 * <p>
 * Rules fall back along a chain: a location's own rule to its type's rule, a type's rule to the
 * solution's main rule, and the main rule to the SDK's defaults, so every value resolves. The
 * solution's rules come from its "displayRules": the one with id "main", those with the ids of
 * {@link MPSolutionDisplayRule}, and any other, found by its id (a location type's name, or a
 * name such as "FLOORPLAN").
 */
public final class DisplayRuleResolver
{
    static final String MAIN_RULE_ID = "main";
    static final String DEFAULT_RULE_ID = "default";

    private final String apiKey;
    /**
     * The default rule has an empty parent reference, which makes it the end of every fallback
     * chain.
     */
    private final MPDisplayRule defaultRule = new MPDisplayRule( sdkDefaults(), new WeakReference( null ), true );
    /**
     * This stays the default rule until initialize finds a rule with id "main".
     */
    private MPDisplayRule mainRule = defaultRule;
    /**
     * Keys are lowercased, so a type name matches its rule in any case.
     */
    private final Map<String, MPDisplayRule> namedRules = new HashMap<>();
    /**
     * The SDK's own solution rules, kept as the parents of the solution's.
     */
    private final Map<MPSolutionDisplayRule, MPDisplayRule> sdkSolutionRules = new EnumMap<>( MPSolutionDisplayRule.class );
    /**
     * This starts as the SDK's rules and gets the solution's rule for each id the solution
     * defines.
     */
    private final Map<MPSolutionDisplayRule, MPDisplayRule> solutionRules = new EnumMap<>( MPSolutionDisplayRule.class );
    /**
     * The rules that come with the locations' data, by location id.
     */
    private final Map<String, MPDisplayRule> locationRules = new HashMap<>();
    /**
     * The rules the app sets for single locations, by location id; they win over all others.
     */
    private final Map<String, MPDisplayRule> customRules = new HashMap<>();

    public DisplayRuleResolver( String apiKey )
    {
        this.apiKey = apiKey;
        for( MPSolutionDisplayRule solutionRule : MPSolutionDisplayRule.values() ) {
            sdkSolutionRules.put( solutionRule, new MPDisplayRule( solutionDefaults( solutionRule ), new WeakReference<>( defaultRule ), true ) );
        }
        solutionRules.putAll( sdkSolutionRules );
        // The position indicator shows the SDK's location icon unless the solution sets another.
        sdkSolutionRules.get( MPSolutionDisplayRule.POSITION_INDICATOR ).setIcon( DisplayHolder.LocationIconDefaults.iconResId );
        defaultRule.setIcon( IconCache.DEFAULT_MARKER_RES );
    }

    /**
     * @return the API key whose solution these rules belong to
     */
    String getApiKey()
    {
        return apiKey;
    }

    /**
     * Takes the solution's display rules and those of the given locations, then tells the
     * listener; a solution without display rules keeps the SDK's defaults.
     */
    void initialize( MPSolution solution, List<MPLocation> locations, OnResultReadyListener listener )
    {
        // Only rule building is locked. addLocations takes its own lock, and the listener runs
        // outside any lock.
        synchronized( this ) {
            List<MPImmutableDisplayRule> rules = solution.getDisplayRules();
            if( rules != null ) {
                // The main rule is found in a first pass so that the named rules below can take it
                // as their parent. With several "main" rules, the last one wins.
                for( MPImmutableDisplayRule rule : rules ) {
                    if( rule != null && rule.getId() != null && rule.getId().equals( MAIN_RULE_ID ) ) {
                        mainRule = new MPDisplayRule( rule, new WeakReference<>( defaultRule ) );
                    }
                }
                for( MPImmutableDisplayRule rule : rules ) {
                    if( rule == null || rule.getId() == null || rule.getId().equals( MAIN_RULE_ID ) ) {
                        continue;
                    }
                    // Ids match a solution rule exactly and case-sensitively, unlike named rules.
                    MPSolutionDisplayRule solutionRule = solutionRuleOf( rule.getId() );
                    if( solutionRule != null ) {
                        // A solution's own rule falls back to the SDK's rule for the same id, not
                        // to the main rule.
                        solutionRules.put( solutionRule, new MPDisplayRule( rule, new WeakReference<>( sdkSolutionRules.get( solutionRule ) ) ) );
                    } else {
                        // A repeated id, ignoring case, replaces the earlier rule.
                        namedRules.put( key( rule.getId() ), new MPDisplayRule( rule, new WeakReference<>( mainRule ) ) );
                    }
                }
            }
        }
        // Location rules come after the type rules, so typeRuleOf can find their parents.
        if( locations != null ) {
            addLocations( locations );
        }
        // The listener always gets null: no failure is reported from here.
        listener.onResultReady( null );
    }

    MPDisplayRule getDefaultDisplayRule()
    {
        return defaultRule;
    }

    MPDisplayRule getMainDisplayRule()
    {
        return mainRule;
    }

    /**
     * @return the solution's rule of that id (a location type's name), or null
     */
    synchronized MPDisplayRule getDisplayRule( String name )
    {
        return name == null ? null : namedRules.get( key( name ) );
    }

    synchronized MPDisplayRule getSolutionDisplayRule( MPSolutionDisplayRule solutionDisplayRule )
    {
        return solutionRules.get( solutionDisplayRule );
    }

    MPDisplayRule getPositionIndicatorRule()
    {
        return getSolutionDisplayRule( MPSolutionDisplayRule.POSITION_INDICATOR );
    }

    /**
     * @return the rule a location is drawn with: the app's rule for it, else its own, else its
     * type's, else the main rule
     */
    synchronized MPDisplayRule getLocationDisplayRule( MPLocation location )
    {
        // Custom rules are checked before data rules, so an app rule hides the data rule without
        // removing it.
        String id = location.getLocationId();
        MPDisplayRule rule = customRules.get( id );
        if( rule == null ) {
            rule = locationRules.get( id );
        }
        return rule != null ? rule : typeRuleOf( location );
    }

    /**
     * Shows or hides the rule, if it still exists.
     */
    void setVisible( WeakReference<MPDisplayRule> ruleRef, boolean visible )
    {
        MPDisplayRule rule = ruleRef.get();
        if( rule != null ) {
            rule.setVisible( visible );
        }
    }

    /**
     * Draws the location with the given rule from now on; values the rule lacks come from the
     * location's type.
     */
    boolean addDisplayRuleForLocation( MPLocation location, MPDisplayRule displayRule )
    {
        synchronized( this ) {
            // The parent is set only when none is given or it has been collected. A rule given an
            // explicit parent keeps that parent.
            if( displayRule.getParentRef() == null || displayRule.getParentRef().get() == null ) {
                displayRule.setParentRef( new WeakReference<>( typeRuleOf( location ) ) );
            }
            // A second rule for the same location replaces the first.
            customRules.put( location.getLocationId(), displayRule );
        }
        // This is fired after the lock is released, so the listener may call back into this
        // resolver.
        DisplayRuleEvents.ruleChangedListener.onResult();
        return true;
    }

    /**
     * @return true when the app had set a rule for the location
     */
    boolean removeDisplayRuleForLocation( MPLocation location )
    {
        boolean removed;
        synchronized( this ) {
            removed = customRules.remove( location.getLocationId() ) != null;
        }
        // Nothing is fired when the location had no custom rule.
        if( removed ) {
            DisplayRuleEvents.ruleChangedListener.onResult();
        }
        return removed;
    }

    /**
     * Takes the rules that come with the locations' data.
     */
    synchronized void addLocations( List<MPLocation> locations )
    {
        for( MPLocation location : locations ) {
            LocationJson properties = location.getProperties();
            if( properties != null && properties.displayRule != null ) {
                // The parent is the type rule found at this moment. A type rule added later is not
                // picked up, and a repeated location id replaces the old rule.
                locationRules.put( location.getLocationId(),
                        new MPDisplayRule( properties.displayRule, location.getLocationId(), new WeakReference<>( typeRuleOf( location ) ) ) );
            }
        }
    }

    synchronized void removeLocations( List<MPLocation> locations )
    {
        for( MPLocation location : locations ) {
            locationRules.remove( location.getLocationId() );
        }
    }

    /**
     * Callers already hold the lock, and getDisplayRule's synchronized is reentrant, so this does
     * not deadlock.
     */
    private MPDisplayRule typeRuleOf( MPLocation location )
    {
        MPDisplayRule typeRule = getDisplayRule( location.getType() );
        return typeRule != null ? typeRule : mainRule;
    }

    private static String key( String name )
    {
        // Locale.ROOT keeps the keys the same whatever the device's locale is.
        return name.toLowerCase( Locale.ROOT );
    }

    private static MPSolutionDisplayRule solutionRuleOf( String id )
    {
        for( MPSolutionDisplayRule solutionRule : MPSolutionDisplayRule.values() ) {
            if( solutionRule.getId().equals( id ) ) {
                return solutionRule;
            }
        }
        return null;
    }

    /**
     * The SDK's own value for every part of a rule.
     */
    private static MPImmutableDisplayRule sdkDefaults()
    {
        // Every part is set here, because this rule ends every chain and has no parent to fall
        // back to.
        return new MPImmutableDisplayRule.Builder()
                .setId( DEFAULT_RULE_ID )
                .setVisible( true ).setZoomFrom( 15f ).setZoomTo( 999f )
                .setIconVisible( true ).setIconSize( DisplayHolder.DEFAULT_ICON_SIZE )
                .setIconScale( DisplayHolder.ScaleDefaults.scale ).setIconPlacement( DisplayHolder.DEFAULT_ICON_PLACEMENT )
                .setLabel( "{{name}}" ).setLabelVisible( true ).setLabelZoomFrom( 18f ).setLabelZoomTo( 999f )
                .setLabelMaxWidth( 0 ).setLabelType( DisplayHolder.DEFAULT_LABEL_TYPE )
                .setLabelStyleDisplayRule( new MPLabelStyleDisplayRule.Builder( null )
                        .setTextSize( 12 ).setTextColor( "#000000" ).setTextOpacity( 1f )
                        .setHaloColor( "#FFFFFF" ).setHaloWidth( 1 ).setHaloBlur( 1 )
                        .setPosition( DisplayHolder.LabelDefaults.position ).setBearing( 0f )
                        .setGraphic( DisplayHolder.LabelDefaults.graphic ).build() )
                .setPolygonDisplayRule( new PolygonDisplayRule.PolygonDisplayRuleBuilder( null )
                        .setVisible( true ).setStrokeWidth( 2f ).setStrokeColor( "#3071D9" ).setStrokeOpacity( 1f )
                        .setFillColor( "#3071D9" ).setFillOpacity( 0.2f ).setLightnessFactor( 0f )
                        .setZoomFrom( 15f ).setZoomTo( 999f ).build() )
                .setExtrusionDisplayRule( new ExtrusionDisplayRule.ExtrusionDisplayRuleBuilder( null )
                        .setVisible( false ).setColor( "#AF9FA5" ).setHeight( 5f ).setLightnessFactor( 0.2f )
                        .setZoomFrom( 17f ).setZoomTo( 999f ).build() )
                .setWallDisplayRule( new WallDisplayRule.WallDisplayRuleBuilder( null )
                        .setVisible( false ).setColor( "#333333" ).setHeight( 3f ).setLightnessFactor( 0.2f )
                        .setZoomFrom( 17f ).setZoomTo( 999f ).build() )
                .setModel2DDisplayRule( new Model2DDisplayRule.Model2DDisplayRuleBuilder( null )
                        .setVisible( false ).setBearing( 0d ).setWidthMeters( 0d ).setHeightMeters( 0d )
                        .setZoomFrom( 15f ).setZoomTo( 999f ).build() )
                .setModel3DDisplayRule( new Model3DDisplayRule.Model3DDisplayRuleBuilder( null )
                        .setVisible( false ).setRotationX( 0f ).setRotationY( 0f ).setRotationZ( 0f ).setScale( 1f )
                        .setZoomFrom( 17f ).setZoomTo( 999f ).build() )
                .setBadgeDisplayRule( new MPBadgeDisplayRule.Builder( null )
                        .setVisible( false ).setRadius( 6 ).setStrokeWidth( 2f ).setStrokeColor( "#FFFFFF" )
                        .setFillColor( "#EF6CCE" ).setBadgePosition( DisplayHolder.BadgeDefaults.position ).setScale( 1f )
                        .setZoomFrom( 18f ).setZoomTo( 999f ).build() )
                .build();
    }

    /**
     * The SDK's own values of a solution rule; what they leave out comes from the SDK defaults.
     */
    private static MPImmutableDisplayRule solutionDefaults( MPSolutionDisplayRule solutionRule )
    {
        // Only the id and the values set below are given; everything else falls through to the
        // default rule.
        MPImmutableDisplayRule.Builder builder = new MPImmutableDisplayRule.Builder().setId( solutionRule.getId() );
        switch( solutionRule ) {
            case BUILDING_OUTLINE:
                // The building outline keeps its stroke, with no fill and no icon or label.
                return builder.setIconVisible( false ).setLabelVisible( false )
                        .setPolygonDisplayRule( new PolygonDisplayRule.PolygonDisplayRuleBuilder( null )
                                .setStrokeColor( "#3071D9" ).setStrokeWidth( 2f ).setFillOpacity( 0f ).build() )
                        .build();
            case SELECTION_HIGHLIGHT:
                // The selection highlight takes the pin's size and placement, and colors its area
                // with the highlight color.
                return builder.setIconSize( DisplayHolder.PinDefaults.size ).setIconPlacement( DisplayHolder.PinDefaults.placement )
                        .setPolygonDisplayRule( new PolygonDisplayRule.PolygonDisplayRuleBuilder( null )
                                .setStrokeColor( "#EF6CCE" ).setFillColor( "#EF6CCE" ).build() )
                        .build();
            default:
                // Every other solution rule, the position indicator among them, hides its label
                // and polygon.
                return builder.setIconSize( DisplayHolder.LocationIconDefaults.size ).setLabelVisible( false )
                        .setPolygonDisplayRule( new PolygonDisplayRule.PolygonDisplayRuleBuilder( null ).setVisible( false ).build() )
                        .build();
        }
    }
}
