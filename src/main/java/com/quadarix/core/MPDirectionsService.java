/*
 * Keeps two static references behind the class lock and answers route queries from them. query
 * reads the graphs once and snaps both points to nodes. It then either runs Dijkstra on the graph
 * the two nodes share, or joins an indoor path, an outdoor route from the map provider and a
 * second indoor path. route turns node paths into JSON legs and steps and parses the result into
 * MPRoute, with leg and coordinate building the pieces.
 */
package com.quadarix.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.MPIMapProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Holds the routing data that directions are found on: the route network graphs and the route
 * elements of the synced venues. QuadaRix sets both whenever venues are synced or removed, and
 * clears them on terminate. {@link #query} finds walking routes on the graphs.
 */
public final class MPDirectionsService {

    /**
     * Walking speed in meters per second.
     */
    private static final double WALKING_SPEED = 1.2;

    /**
     * The setters replace these whole; readers take the reference under the same lock and then use
     * it without the lock.
     */
    private static GraphCollection graphData;
    private static RouteElementCollection routeElementData;

    private MPDirectionsService() {
    }

    static synchronized void setGraphData(GraphCollection graphs) {
        graphData = graphs;
    }

    static synchronized void setRouteElementData(RouteElementCollection elements) {
        routeElementData = elements;
    }

    /**
     * Finds a walking route from the origin to the destination. Each point joins the nearest node
     * of the route networks on its floor. Within one venue the route follows its graph; between two
     * venues it goes to the origin venue's entry, outdoors to the destination venue's entry by the
     * map's directions service, and on to the destination. A new leg starts where the route changes
     * floor and where it goes outdoors or in. The listener is told the route, or null and an error.
     */
    public static void query(MPPoint origin, MPPoint destination, OnRouteResultListener listener) {
        GraphCollection graphs;
        // Taking the reference once under the lock means a concurrent setGraphData cannot swap the
        // graphs partway through this query.
        synchronized (MPDirectionsService.class) {
            graphs = graphData;
        }
        MPNodeData start = graphs != null ? nearest(graphs, origin) : null;
        MPNodeData end = graphs != null ? nearest(graphs, destination) : null;
        // Either point lying on a floor with no graph node ends the query with error 3006.
        if (start == null || end == null) {
            listener.onRouteResult(null, new MIError(3006, "No route network at the origin or the destination"));
            return;
        }
        PathGraph from = graphOf(graphs, start);
        PathGraph to = graphOf(graphs, end);
        // The same graph object means one venue, so the path is found directly and the listener is
        // called before query returns.
        if (from == to) {
            List<PathNode> path = path(from, start, end);
            // An empty path means the end node was never reached from the start node.
            if (path.isEmpty()) {
                listener.onRouteResult(null, new MIError(3006, "No way between the origin and the destination"));
                return;
            }
            listener.onRouteResult(route(origin, path, destination), null);
            return;
        }
        // In each graph, the first node flagged as an entry is where the route leaves or joins it;
        // a graph without one ends the query.
        MPNodeData exit = entry(from);
        MPNodeData entry = entry(to);
        MapControl mapControl = QuadaRix.getMapControl();
        MPIMapProvider provider = mapControl != null ? mapControl.getMapProvider() : null;
        // Without a map control or its provider, no outdoor leg can be fetched, so the query fails
        // here with 3006 as well.
        if (exit == null || entry == null || provider == null) {
            listener.onRouteResult(null, new MIError(3006, "No way between the venues"));
            return;
        }
        MPDirectionsConfig config = new MPDirectionsConfig(MPTravelMode.WALKING, QuadaRix.getLanguage(), null, true);
        // The listener is called from this callback, so a cross-venue result arrives whenever the
        // provider answers; an outdoor failure passes the provider's error on unchanged.
        provider.getDirectionsService().query(exit.toPoint(), entry.toPoint(), config, (outdoor, error) -> {
            if (outdoor == null) {
                listener.onRouteResult(null, error);
                return;
            }
            // The first part ends at the exit node, with no destination, and the last part starts
            // at the entry node, with no origin, so the three parts join end to end: origin, exit,
            // outdoors, entry, destination.
            MPRoute route = route(origin, path(from, start, exit), null);
            route.getLegs().addAll(outdoor.getLegs());
            route.getLegs().addAll(route(null, path(to, entry, end), destination).getLegs());
            listener.onRouteResult(route, null);
        });
    }

    /**
     * The node nearest the point among the nodes of all graphs on the point's floor.
     */
    private static MPNodeData nearest(GraphCollection graphs, MPPoint point) {
        // Strict less-than keeps the first of equally near nodes; with no node on the point's
        // floor, the result stays null.
        MPNodeData nearest = null;
        for (PathGraph graph : graphs.getGraphs()) {
            for (MPNodeData node : graph.nodes) {
                if (node.floor == point.getFloorIndex() && (nearest == null
                        || node.toPoint().distanceTo(point) < nearest.toPoint().distanceTo(point))) {
                    nearest = node;
                }
            }
        }
        return nearest;
    }

    private static PathGraph graphOf(GraphCollection graphs, MPNodeData node) {
        for (PathGraph graph : graphs.getGraphs()) {
            if (graph.nodes.contains(node)) {
                return graph;
            }
        }
        return null;
    }

    /**
     * Returns the first node, in the graph's node order, whose entry flag is set, or null when
     * there is none.
     */
    private static MPNodeData entry(PathGraph graph) {
        for (MPNodeData node : graph.nodes) {
            if (node.entry) {
                return node;
            }
        }
        return null;
    }

    /**
     * The shortest way from start to end on the graph (Dijkstra); each node's target data is the
     * node it is reached from. Empty when end cannot be reached.
     */
    private static List<PathNode> path(PathGraph graph, MPNodeData start, MPNodeData end) {
        // Fresh PathNodes per call hold the search state (cost, visited, previous node), keyed by
        // node id, so the graph's own node data is never changed by a search.
        Map<String, PathNode> nodes = new HashMap<>();
        for (MPNodeData data : graph.nodes) {
            PathNode node = new PathNode();
            node.nodeData = data;
            node.owner = graph;
            nodes.put(data.id, node);
        }
        PriorityQueue<PathNode> open = new PriorityQueue<>(Comparator.comparingDouble(node -> node.cost));
        nodes.get(start.id).cost = 0;
        open.add(nodes.get(start.id));
        while (!open.isEmpty()) {
            PathNode node = open.poll();
            // A node can be queued several times as its cost drops; only its first, cheapest poll
            // is expanded, and later entries are skipped.
            if (node.visited) {
                continue;
            }
            node.visited = true;
            // Every edge is scanned for each polled node, and edges work in both directions: the
            // neighbour is whichever end is not the current node.
            for (PathGraph.Edge edge : graph.edges) {
                PathNode next = edge.from.equals(node.nodeData.id) ? nodes.get(edge.to)
                        : edge.to.equals(node.nodeData.id) ? nodes.get(edge.from) : null;
                // The cost adds distanceTo and the number of floors changed; e.g. a neighbour at
                // distance 5 that is two floors away costs 5 + 2 = 7 more than the current node.
                double cost = next == null ? 0 : node.cost + node.nodeData.toPoint().distanceTo(next.nodeData.toPoint())
                        + Math.abs(node.nodeData.floor - next.nodeData.floor);
                if (next != null && !next.visited && cost < next.cost) {
                    next.cost = cost;
                    // targetData records the node this one was reached from, and the path is
                    // rebuilt from it.
                    next.targetData = node.nodeData;
                    open.add(next);
                }
            }
        }
        List<PathNode> path = new ArrayList<>();
        // Walks back from the end through each previous node, prepending, so the list runs from
        // start to end; an unvisited end gives an empty list, and a start equal to the end gives
        // one node.
        for (PathNode node = nodes.get(end.id); node != null && node.visited; node = node.targetData != null ? nodes.get(node.targetData.id) : null) {
            path.add(0, node);
        }
        return path;
    }

    /**
     * The route through the origin (if any), the path's nodes and the destination (if any): one
     * step per stretch between two points, and a new leg at each change of floor, whose first step
     * takes the way between the floors.
     */
    private static MPRoute route(MPPoint origin, List<PathNode> path, MPPoint destination) {
        // points and highways stay index-aligned: highways[i] is the highway of the stretch that
        // ends at points[i].
        List<MPPoint> points = new ArrayList<>();
        List<String> highways = new ArrayList<>();
        if (origin != null) {
            points.add(origin);
            highways.add(null);
        }
        for (PathNode node : path) {
            points.add(node.nodeData.toPoint());
            // The first path node has no previous node, and the origin and destination stretches
            // have no edge, so all of these get null, which becomes "footway" below.
            highways.add(node.targetData != null ? highwayTo(node) : null);
        }
        if (destination != null) {
            points.add(destination);
            highways.add(null);
        }
        JsonArray legs = new JsonArray();
        JsonArray steps = new JsonArray();
        double distance = 0;
        for (int i = 1; i < points.size(); i++) {
            MPPoint a = points.get(i - 1);
            MPPoint b = points.get(i);
            // A leg closes at a floor change, but only when it has steps; e.g. floors 0, 0, 1, 1
            // give a first leg of one step and a second leg of two steps, the floor-crossing step
            // included.
            if (a.getFloorIndex() != b.getFloorIndex() && steps.size() > 0) {
                legs.add(leg(steps, distance));
                steps = new JsonArray();
                distance = 0;
            }
            JsonObject step = new JsonObject();
            step.add("start_location", coordinate(a));
            step.add("end_location", coordinate(b));
            JsonArray geometry = new JsonArray();
            geometry.add(coordinate(a));
            geometry.add(coordinate(b));
            step.add("geometry", geometry);
            step.addProperty("highway", highways.get(i) != null ? highways.get(i) : "footway");
            steps.add(step);
            distance += a.distanceTo(b);
        }
        // With fewer than two points there are no steps, and the route then has no legs.
        if (steps.size() > 0) {
            legs.add(leg(steps, distance));
        }
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        return MPJsonParser.parse(route.toString(), MPRoute.class);
    }

    /**
     * The highway of the edge from the node's previous node to it.
     */
    private static String highwayTo(PathNode node) {
        // Edges are matched in either direction; with no matching edge, the step falls back to
        // "footway".
        for (PathGraph.Edge edge : node.owner.edges) {
            boolean forward = edge.from.equals(node.targetData.id) && edge.to.equals(node.nodeData.id);
            boolean backward = edge.to.equals(node.targetData.id) && edge.from.equals(node.nodeData.id);
            if (forward || backward) {
                return edge.highway;
            }
        }
        return null;
    }

    private static JsonObject leg(JsonArray steps, double distance) {
        JsonObject leg = new JsonObject();
        JsonObject meters = new JsonObject();
        meters.addProperty("value", distance);
        JsonObject seconds = new JsonObject();
        // Duration assumes a constant walking speed: 60 m gives 60 / 1.2 = 50 seconds.
        seconds.addProperty("value", distance / WALKING_SPEED);
        leg.add("distance", meters);
        leg.add("duration", seconds);
        // Callers pass only non-empty steps, so the first and last steps always exist.
        leg.add("start_location", steps.get(0).getAsJsonObject().get("start_location"));
        leg.add("end_location", steps.get(steps.size() - 1).getAsJsonObject().get("end_location"));
        leg.add("steps", steps);
        return leg;
    }

    private static JsonObject coordinate(MPPoint point) {
        JsonObject coordinate = new JsonObject();
        coordinate.addProperty("lat", point.getLat());
        coordinate.addProperty("lng", point.getLng());
        coordinate.addProperty("zLevel", point.getFloorIndex());
        // The floor name is the floor index as text, e.g. index 2 gives "2".
        coordinate.addProperty("floor_name", String.valueOf(point.getFloorIndex()));
        return coordinate;
    }
}
