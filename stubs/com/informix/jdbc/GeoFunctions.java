// Part of the stand-in for the Informix server behind com.informix.jdbc: the spatial routines over GeoJSON
// in BSON documents. SE_GeomFromBSON (and SE_PointFromBSON, SE_PolyFromBSON, ...) take the geometry at a
// path (a GeoJSON object, or a legacy [lng, lat] pair); ST_Distance measures on the sphere in meters;
// ST_Within and ST_Intersects test points, lines and polygons (with holes) on longitude and latitude;
// SE_Nearest holds for every pair, the driver ordering its query by distance.
package com.informix.jdbc;

import java.util.ArrayList;
import java.util.List;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

public final class GeoFunctions {

    /** The earth's radius in meters. */
    static final double RADIUS = 6378100;

    private GeoFunctions() {
    }

    /** The geometry at path as a GeoJSON document, or null when there is none. */
    public static byte[] geometry(byte[] doc, String path) {
        Object v = doc == null ? BsonFunctions.MISSING : BsonFunctions.value(doc, path);
        if (v instanceof BSONObject && !(v instanceof List) && ((BSONObject) v).get("coordinates") instanceof List) {
            BSONObject g = (BSONObject) v;
            return BsonFunctions.encode(new BasicBSONObject("type", g.get("type")).append("coordinates", g.get("coordinates")));
        }
        List<Object> pair = new BasicBSONList();
        if (v instanceof BSONObject) {
            for (Object o : v instanceof List ? (List<?>) v : ((BSONObject) v).toMap().values()) {
                pair.add(o);
            }
        }
        if (pair.size() != 2 || !(pair.get(0) instanceof Number) || !(pair.get(1) instanceof Number)) {
            return null;
        }
        return BsonFunctions.encode(new BasicBSONObject("type", "Point").append("coordinates", pair));
    }

    /** A geometry as its points, its paths (lines and polygon rings) and its polygons (lists of rings). */
    private static final class Shape {
        final List<double[]> points = new ArrayList<double[]>();
        final List<List<double[]>> paths = new ArrayList<List<double[]>>();
        final List<List<List<double[]>>> polygons = new ArrayList<List<List<double[]>>>();

        Shape(byte[] bytes) {
            BSONObject g = BsonFunctions.decode(bytes);
            String type = String.valueOf(g.get("type"));
            Object c = g.get("coordinates");
            if (type.equals("Point")) {
                points.add(point(c));
            } else if (type.equals("MultiPoint")) {
                for (Object p : (List<?>) c) {
                    points.add(point(p));
                }
            } else if (type.equals("LineString")) {
                paths.add(path(c));
            } else if (type.equals("MultiLineString")) {
                for (Object l : (List<?>) c) {
                    paths.add(path(l));
                }
            } else if (type.equals("Polygon")) {
                polygon(c);
            } else if (type.equals("MultiPolygon")) {
                for (Object p : (List<?>) c) {
                    polygon(p);
                }
            }
        }

        private static double[] point(Object c) {
            List<?> l = (List<?>) c;
            return new double[] { ((Number) l.get(0)).doubleValue(), ((Number) l.get(1)).doubleValue() };
        }

        private static List<double[]> path(Object c) {
            List<double[]> path = new ArrayList<double[]>();
            for (Object p : (List<?>) c) {
                path.add(point(p));
            }
            return path;
        }

        private void polygon(Object c) {
            List<List<double[]>> rings = new ArrayList<List<double[]>>();
            for (Object ring : (List<?>) c) {
                rings.add(path(ring));
                paths.add(rings.get(rings.size() - 1));
            }
            polygons.add(rings);
        }

        List<double[]> vertices() {
            List<double[]> all = new ArrayList<double[]>(points);
            for (List<double[]> path : paths) {
                all.addAll(path);
            }
            return all;
        }

        boolean covers(double[] p) {
            for (List<List<double[]>> polygon : polygons) {
                boolean inside = inRing(p, polygon.get(0));
                for (int h = 1; h < polygon.size() && inside; h++) {
                    inside = !inRing(p, polygon.get(h));
                }
                if (inside) {
                    return true;
                }
            }
            for (double[] q : points) {
                if (q[0] == p[0] && q[1] == p[1]) {
                    return true;
                }
            }
            for (List<double[]> path : paths) {
                for (int i = 0; i + 1 < path.size(); i++) {
                    if (planar(p, path.get(i), path.get(i + 1)) < 1e-12) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private static boolean inRing(double[] p, List<double[]> ring) {
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            double[] a = ring.get(i);
            double[] b = ring.get(j);
            if ((a[1] > p[1]) != (b[1] > p[1]) && p[0] < (b[0] - a[0]) * (p[1] - a[1]) / (b[1] - a[1]) + a[0]) {
                inside = !inside;
            }
        }
        return inside;
    }

    private static double planar(double[] p, double[] a, double[] b) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        double t = dx == 0 && dy == 0 ? 0 : Math.max(0, Math.min(1, ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / (dx * dx + dy * dy)));
        double x = a[0] + t * dx - p[0];
        double y = a[1] + t * dy - p[1];
        return Math.sqrt(x * x + y * y);
    }

    private static boolean crosses(double[] a, double[] b, double[] c, double[] d) {
        double d1 = side(c, d, a);
        double d2 = side(c, d, b);
        double d3 = side(a, b, c);
        double d4 = side(a, b, d);
        return d1 * d2 < 0 && d3 * d4 < 0;
    }

    private static double side(double[] a, double[] b, double[] p) {
        return (b[0] - a[0]) * (p[1] - a[1]) - (b[1] - a[1]) * (p[0] - a[0]);
    }

    /** Great-circle distance in meters between two [lng, lat] points. */
    static double haversine(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[1]);
        double lat2 = Math.toRadians(b[1]);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b[0] - a[0]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2)
                * Math.sin(dLng / 2);
        return 2 * RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Distance in meters from p to the segment ab, measured from the nearest point of the segment. */
    private static double toSegment(double[] p, double[] a, double[] b) {
        double scale = Math.cos(Math.toRadians(p[1]));
        double[] pa = { (a[0] - p[0]) * scale, a[1] - p[1] };
        double[] pb = { (b[0] - p[0]) * scale, b[1] - p[1] };
        double dx = pb[0] - pa[0];
        double dy = pb[1] - pa[1];
        double t = dx == 0 && dy == 0 ? 0 : Math.max(0, Math.min(1, -(pa[0] * dx + pa[1] * dy) / (dx * dx + dy * dy)));
        double[] q = { p[0] + (pa[0] + t * dx) / (scale == 0 ? 1 : scale), p[1] + pa[1] + t * dy };
        return haversine(p, q);
    }

    private static boolean intersect(Shape a, Shape b) {
        for (double[] p : a.vertices()) {
            if (b.covers(p)) {
                return true;
            }
        }
        for (double[] p : b.vertices()) {
            if (a.covers(p)) {
                return true;
            }
        }
        for (List<double[]> x : a.paths) {
            for (List<double[]> y : b.paths) {
                for (int i = 0; i + 1 < x.size(); i++) {
                    for (int j = 0; j + 1 < y.size(); j++) {
                        if (crosses(x.get(i), x.get(i + 1), y.get(j), y.get(j + 1))) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static Boolean intersects(byte[] a, byte[] b) {
        return a == null || b == null ? null : intersect(new Shape(a), new Shape(b));
    }

    /** a lies within b: each point of a is covered by b and no edge of a crosses out of it. */
    public static Boolean within(byte[] a, byte[] b) {
        if (a == null || b == null) {
            return null;
        }
        Shape x = new Shape(a);
        Shape y = new Shape(b);
        for (double[] p : x.vertices()) {
            if (!y.covers(p)) {
                return false;
            }
        }
        for (List<double[]> path : x.paths) {
            for (List<double[]> edge : y.paths) {
                for (int i = 0; i + 1 < path.size(); i++) {
                    for (int j = 0; j + 1 < edge.size(); j++) {
                        if (crosses(path.get(i), path.get(i + 1), edge.get(j), edge.get(j + 1))) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /** The least distance between the two geometries, 0 when they meet, in meters or the unit named. */
    public static Double distance(byte[] a, byte[] b, String unit) {
        if (a == null || b == null) {
            return null;
        }
        Shape x = new Shape(a);
        Shape y = new Shape(b);
        double best = intersect(x, y) ? 0 : Double.MAX_VALUE;
        for (int pass = 0; pass < 2 && best > 0; pass++) {
            Shape from = pass == 0 ? x : y;
            Shape to = pass == 0 ? y : x;
            for (double[] p : from.vertices()) {
                for (double[] q : to.points) {
                    best = Math.min(best, haversine(p, q));
                }
                for (List<double[]> path : to.paths) {
                    for (int i = 0; i + 1 < path.size(); i++) {
                        best = Math.min(best, toSegment(p, path.get(i), path.get(i + 1)));
                    }
                    if (path.size() == 1) {
                        best = Math.min(best, haversine(p, path.get(0)));
                    }
                }
            }
        }
        String u = unit == null ? "meter" : unit.toLowerCase();
        return u.startsWith("kilomet") ? best / 1000 : u.startsWith("mile") ? best / 1609.344 : u.startsWith("radian")
                ? best / RADIUS : best;
    }

    public static Double distance(byte[] a, byte[] b) {
        return distance(a, b, "meter");
    }

    public static Boolean nearest(byte[] a, byte[] b) {
        return a == null || b == null ? null : Boolean.TRUE;
    }
}
