/*
 * Groups map location markers whose screen icons overlap into clusters and returns the views to
 * draw for them. cluster drives the work: it sets aside markers that never cluster, then repeats
 * passes of projectToScreen, buildIndex and groupNearby, up to ten times. Each pass feeds newly
 * made cluster locations back into the shared ungrouped list, so clusters can absorb neighbours or
 * merge with each other. clusterByLocation and ungrouped are instance state that cluster resets on
 * each call and the helpers share. At the end, views are collected without duplicate ids and the
 * registry is cleared and refilled with every cluster.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.github.davidmoten.rtree.RTree;
import com.github.davidmoten.rtree.geometry.Geometries;
import com.github.davidmoten.rtree.geometry.Rectangle;
import com.github.davidmoten.rtree.internal.EntryDefault;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class LocationClusterer
{
    /**
     * Passed to every LocationCluster created in groupNearby.
     */
    private final MPClusterIconAdapter iconAdapter;

    /**
     * Maps each cluster's own representative location to that cluster, filled as passes create
     * clusters.
     */
    private final HashMap<MPLocation, LocationCluster> clusterByLocation = new HashMap<>();

    /**
     * Still holds the previous call's clusters until cluster clears it near its end, so
     * groupNearby can merge with them by location id.
     */
    private final MapState clusterRegistry;
    private final MPIProjection projection;

    /**
     * Working list of locations eligible to cluster; new cluster locations are appended and their
     * members removed after each pass.
     */
    private final List<MPLocation> ungrouped = new ArrayList<>();

    LocationClusterer(MapState clusterRegistry,
      MPClusterIconAdapter iconAdapter,
      MPIProjection projection)
    {
        this.clusterRegistry = clusterRegistry;
        this.iconAdapter = iconAdapter;
        this.projection = projection;
    }

    List<MPViewMaker> cluster(Collection<MPLocation> markers)
    {
        clusterByLocation.clear();
        List<MPViewMaker> clusterViews;
        HashMap<MPLocation, Point> points;
        List<MPLocation> active = new ArrayList<>();

        ungrouped.clear();

        // 1. Collect all markers and set aside the ones that never cluster

        ungrouped.addAll( markers );

        for ( MPLocation loc : ungrouped )
        {
            // Markers with a selection state other than NONE, or that are not selectable, go to
            // active and are removed from ungrouped, so they take no part in any pass and get no
            // view here.
            if( loc.getSelectionState() != CollisionType.NONE || !loc.getSelectable() )
            {
                active.add( loc );
            }
        }

        ungrouped.removeAll( active );

        //2. Project markers to the screen.

        int n = 0;
        // Starting at MAX_VALUE forces the first pass. Projection and indexing are redone on every
        // pass because earlier passes replace members with cluster locations in ungrouped.
        int numClustered = Integer.MAX_VALUE;
        while ( numClustered > 0 && n < 10 )
        {
            points = projectToScreen( ungrouped );

            //3. Place projected locations into an RTree.
            RTree<MPLocation, Rectangle> tree = buildIndex( points );

            //4. Query the RTree for each active location.
            numClustered = groupNearby( tree, points );
            n++;
        }

        List<String> ids = new ArrayList<>();
        clusterViews = new ArrayList<>(clusterByLocation.size());

        for( Map.Entry<MPLocation, LocationCluster> entry : clusterByLocation.entrySet() )
        {
            LocationCluster cluster = entry.getValue();

            // A cluster's display rule is taken from its first location. Clusters without a rule
            // or view maker are skipped, and a view whose id was already seen is dropped.
            DisplayRuleResolver displayRuleResolver = QuadaRix.getCurrentInstance().getDisplayRuleManager().get();
            MPDisplayRule displayRule = displayRuleResolver.getLocationDisplayRule(cluster.getLocations().get(0));
            if (displayRule != null) {
                MPViewMaker viewMaker = cluster.getViewMaker(projection, displayRule);

                if (viewMaker != null) {
                    if(!ids.contains(viewMaker.getId())) {
                        ids.add(viewMaker.getId());
                        clusterViews.add(viewMaker);
                    }
                }
            }
        }

        // Clearing only now keeps the previous clusters available to the registry lookup in
        // groupNearby. Every cluster is then registered, including those whose view was skipped
        // above.
        clusterRegistry.clearById();

        for( Map.Entry<MPLocation, LocationCluster> entry : clusterByLocation.entrySet() )
        {
            LocationCluster cluster = entry.getValue();
            clusterRegistry.addItem( cluster );
        }

        return clusterViews;
    }

    /**
     * Returns how many new clusters this pass made. Merges into existing clusters are not counted,
     * so a pass with only merges ends the loop in cluster.
     */
    private int groupNearby(RTree<MPLocation, Rectangle> tree, HashMap<MPLocation, Point> points)
    {
        List<LocationCluster> newClusters = new ArrayList<>();
        List<MPLocation> clusteredLocations = new ArrayList<>();

        for( MPLocation l : ungrouped )
        {
            // Off-screen locations have no entry in points because projectToScreen drops null
            // projections.
            if( l.hidden || !points.containsKey( l )  ) { continue; }

            Bitmap b = l.buildIconResult().getIcon();

            if(b == null)
                continue;

            // The query box uses the location's own icon, whereas buildIndex indexes a managed
            // cluster by its view image and center.
            Rectangle r = iconBounds( b, points.get( l ) );
            List<MPLocation> nearby = new ArrayList<>();
            // Collects every indexed entry whose box intersects the query box, which can include l
            // itself; canCluster rejects l with itself because the draw orders are equal.
            tree.search( r ).forEach(entry -> nearby.add(entry.value() ) );

            List<MPLocation> neigh = new ArrayList<>();

            for( MPLocation l2 : nearby )
            {
                // The rule checked is l's, not l2's, so when l's badge or label is hidden at this
                // zoom no neighbours are gathered.
                MPDisplayRule displayRule = QuadaRix.getDisplayRule(l);
                if(displayRule == null || !displayRule.isBadgeOrLabelVisibleAtZoom(projection.getZoom())) {
                    continue;
                }

                // An excluded neighbour that has a managed cluster contributes those of the
                // cluster's members that can cluster with l, instead of itself.
                if(l2.excluded)
                {
                    LocationCluster managedCluster = clusterByLocation.get( l2 );

                    if(managedCluster != null)
                    {
                        List<MPLocation> managedLocations = managedCluster.getLocations();

                        for( MPLocation l3 : managedLocations )
                        {
                            if( canCluster( l, l3 ) )
                            {
                                neigh.add( l3 );
                            }
                        }
                    }
                }
                else if( canCluster( l, l2 ) )
                {
                    neigh.add( l2 );
                }
            }

            if( neigh.size() > 0)
            {
                // When l stands for an existing cluster, neighbours are folded into it: another
                // managed cluster is merged and dropped from the map, a cluster still in the
                // registry is merged, and a plain location becomes a member.
                if(l.excluded)
                {
                    LocationCluster managedCluster = clusterByLocation.get( l );

                    if( managedCluster != null )
                    {
                        for( MPLocation neighbor : neigh )
                        {
                            if( neighbor.excluded && clusterByLocation.containsKey( neighbor ) )
                            {
                                LocationCluster matchCluster = clusterByLocation.get( neighbor );
                                managedCluster.merge( matchCluster );
                                clusterByLocation.remove( neighbor );
                            }
                            else if( neighbor.excluded &&
                                     clusterRegistry.getItem( neighbor.getLocationId() ) != null )
                            {
                                LocationCluster matchCluster = clusterRegistry.getItem( neighbor.getLocationId() );
                                managedCluster.merge( matchCluster );
                            }
                            else if( !neighbor.excluded )
                            {
                                clusteredLocations.add( neighbor );
                                managedCluster.addLocations( Collections.singletonList( neighbor ) );
                            }
                        }
                    }

                    continue;
                }

                List<MPLocation> cand = new ArrayList<>();
                cand.add( l );

                for( MPLocation l2 : neigh )
                {
                    if( l2.hidden )
                    {
                        continue;
                    }
                    cand.add( l2 );
                }

                // Hidden neighbours are left out; if none remain, l alone cannot form a cluster.
                if( cand.size() < 2 )
                {
                    continue;
                }

                LocationCluster cluster = new LocationCluster( cand,  iconAdapter );

                // Members are only recorded here and removed after the loop, because changing
                // ungrouped while iterating it would throw ConcurrentModificationException.
                clusteredLocations.addAll( cand );
                newClusters.add( cluster );
            }
        }

        // Cluster locations rejoin ungrouped so the next pass can group them further.
        for( LocationCluster cluster: newClusters )
        {
            MPLocation clusterLoc = cluster.getClusterLocation();
            ungrouped.add( clusterLoc );
            clusterByLocation.put( clusterLoc, cluster );
        }

        ungrouped.removeAll( clusteredLocations );

        return newClusters.size();
    }

    /**
     * Locations whose projection returns null are left out of the result.
     */
    private HashMap<MPLocation, Point> projectToScreen(List<MPLocation> locations)
    {
        HashMap<MPLocation, Point> points = new HashMap<>();

        for( MPLocation loc : locations )
        {
            Point p = projection.toScreenLocation(loc.getPoint().getLatLng());

            if( p == null )
            {
                continue;
            }

            points.put( loc, p );
        }

        return points;
    }

    /**
     * Locations without a display rule, hidden at the current zoom, or without a bitmap are not
     * indexed.
     */
    private RTree<MPLocation, Rectangle> buildIndex(HashMap<MPLocation, Point> points)
    {
        List<EntryDefault<MPLocation, Rectangle>> entries = new ArrayList<>();

        for( Map.Entry<MPLocation, Point> entry : points.entrySet() )
        {
            MPLocation loc = entry.getKey();
            Point p = entry.getValue();
            MPDisplayRule displayRule = QuadaRix.getDisplayRule(loc);

            if(displayRule == null || !displayRule.isBadgeOrLabelVisibleAtZoom(projection.getZoom())) {
                continue;
            }

            // Visible locations have hidden reset to false; skipped ones keep their previous
            // value.
            loc.hidden = false;

            Bitmap b = null;

            // Existing clusters are indexed by their own view and position
            if(loc.excluded && clusterByLocation.containsKey( loc ) )
            {
                 LocationCluster cluster = clusterByLocation.get( loc );
                 MPViewMaker viewMaker = cluster.getViewMaker(projection, displayRule);

                if(viewMaker != null)
                {
                    b = viewMaker.getImage();
                    // The box is centred on the cluster's center, and a cluster whose center
                    // projects to null is left out of the index.
                    p = projection.toScreenLocation( cluster.getCenter() );

                    if(p == null)
                        continue;
                }
            }

            // Falls back to the location's own icon when it is not a managed cluster or its
            // cluster has no view.
            if(b == null)
                b = loc.buildIconResult().getIcon();

            if(b == null)
                continue;

            Rectangle r = iconBounds(b, p);

            EntryDefault<MPLocation, Rectangle> entryDefault = new EntryDefault<>(loc, r);

            entries.add(entryDefault);
        }

        return RTree.create(new ArrayList<>(entries));
    }

    /**
     * Builds a box centred on p with half-extents from integer division, so odd sizes lose a
     * pixel: a 41x30 icon at (100,200) gives x 80..120 and y 185..215.
     */
    private Rectangle iconBounds(Bitmap icon, Point p)
    {
        int width = icon.getWidth();
        int height = icon.getHeight();

        return Geometries.rectangle(p.x - (width / 2),
                p.y - (height / 2),
                p.x + (width / 2),
                p.y + (height / 2));
    }

    /**
     * Clustering needs both types set and equal ignoring case, different draw orders, no venue,
     * building or floor, and the same floor index. For example, "Shop" and "shop" on floor 1 with
     * draw orders 3 and 4 can cluster, but not with equal draw orders.
     */
    private boolean canCluster(MPLocation l1, MPLocation l2)
    {
        if( l1 == null || l2 == null || l1.getType()    == null
                                     || l2.getType()    == null
                                     || !l1.getType().equalsIgnoreCase( l2.getType() )
                                     || l1.getDrawOrder() == l2.getDrawOrder()
                                     ||  (
                                               l1.getBaseType() == MPLocationBaseType.VENUE
                                            || l1.getBaseType() == MPLocationBaseType.BUILDING
                                            || l1.getBaseType() == MPLocationBaseType.FLOOR
                                            || l2.getBaseType() == MPLocationBaseType.VENUE
                                            || l2.getBaseType() == MPLocationBaseType.BUILDING
                                            || l2.getBaseType() == MPLocationBaseType.FLOOR
                                            || l1.getFloorIndex() != l2.getFloorIndex()
                                         )
          )
        {
            return false;
        }

        return true;
    }
}
