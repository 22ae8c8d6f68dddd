package io.syletia.utility;

import com.google.android.gms.maps.model.LatLng;

/**
 * Gives the point a fraction of the way from a to b; used to animate the replay marker.
 */
public interface LatLngInterpolator {

    LatLng interpolate(float fraction, LatLng a, LatLng b);

    /**
     * Moves along the great circle through a and b (spherical linear interpolation).
     */
    class Spherical implements LatLngInterpolator {

        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            if (fraction <= 0f) {
                return a;
            }
            if (fraction >= 1f) {
                return b;
            }
            double[] p = toVector(a);
            double[] q = toVector(b);
            double dot = p[0] * q[0] + p[1] * q[1] + p[2] * q[2];
            double cx = p[1] * q[2] - p[2] * q[1];
            double cy = p[2] * q[0] - p[0] * q[2];
            double cz = p[0] * q[1] - p[1] * q[0];
            double sinAngle = Math.sqrt(cx * cx + cy * cy + cz * cz);
            double angle = Math.atan2(sinAngle, dot);
            if (sinAngle < 1e-12) {
                // The same point (or opposite ones, where no single great circle is defined):
                // step straight across the coordinates instead.
                return new LatLng(a.latitude + (b.latitude - a.latitude) * fraction,
                        a.longitude + (b.longitude - a.longitude) * fraction);
            }
            double wa = Math.sin((1 - fraction) * angle) / sinAngle;
            double wb = Math.sin(fraction * angle) / sinAngle;
            double x = wa * p[0] + wb * q[0];
            double y = wa * p[1] + wb * q[1];
            double z = wa * p[2] + wb * q[2];
            double lat = Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y)));
            double lng = Math.toDegrees(Math.atan2(y, x));
            return new LatLng(lat, lng);
        }

        private static double[] toVector(LatLng point) {
            double lat = Math.toRadians(point.latitude);
            double lng = Math.toRadians(point.longitude);
            return new double[]{Math.cos(lat) * Math.cos(lng), Math.cos(lat) * Math.sin(lng), Math.sin(lat)};
        }
    }
}
