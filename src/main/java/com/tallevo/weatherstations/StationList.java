/*
 * Loads every row of the stations table into parallel arrays indexed by row position, then orders
 * those positions by distance from a given point. readDatabase must run before sortNearest, which
 * fills distance and bearing and sorts index so that index[0] names the nearest station. The
 * arrays themselves keep database order. Static helpers turn decimal degrees into whole arcseconds
 * and arcseconds into degree-minute-second text.
 */
package com.tallevo.weatherstations;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.util.Arrays;
import java.util.Comparator;

public class StationList {
    Cursor cursor;
    String[] codes;
    String[] names;
    String[] labels;
    double[] station_lat;
    double[] station_lon;
    int[] station_alt;
    float[] distance;
    float[] bearing;

    Integer[] index;
    
    Context context;
    int stations = 0;
    
    /**
     * Rounds decimal degrees to the nearest arcsecond, e.g. 51.5 gives 185400.
     */
    public static int toSeconds(double d) {
        long l = Math.round(d * 3600.0);
        return (int) l;
    }
    
    /**
     * Takes arcseconds as produced by toSeconds; e.g. 185400 and -459 give 51°30'00"N 00°07'39"W.
     * A zero coordinate gets a blank instead of a hemisphere letter.
     */
    public static String toString(int lat, int lon) {
        char north_south, east_west;
        int d, m, s;

        if (lat > 0) {
            north_south = 'N';
        } else if (lat < 0) {
            north_south = 'S';
            lat = -lat;
        } else {
            north_south = ' ';
        }
        
        if (lon > 0) {
            east_west = 'E';
        } else if (lon < 0) {
            east_west = 'W';
            lon = -lon;
        } else {
            east_west = ' ';
        }
 
        s = lat;
        m = s / 60;
        s = s - 60 * m;
        d = m / 60;
        m = m - 60 * d;
        
        String latString = String.format("%02d\u00B0%02d\'%02d\"%c", d, m, s, (byte) north_south);

        s = lon;
        m = s / 60;
        d = m / 60;
        s = s - 60 * m;
        m = m - 60 * d;
                        
        String lonString = String.format("%02d\u00B0%02d\'%02d\"%c", d, m, s, (byte) east_west);

        return latString + " " + lonString;
    }
    
    public StationList(Context ctx) {
        context = ctx;
        stations = 0;

        codes = null;
        names = null;
        labels = null;
        station_lat = null;
        station_lon = null;
        station_alt = null;
        index = null;
        distance = null;
        compDistance = new DistanceComparator();
    }

    /**
     * A station with a NaN latitude or longitude keeps an infinite distance and so sorts after all
     * located ones. distanceBetween puts metres in result[0] and the initial bearing in degrees in
     * result[1].
     */
    public void sortNearest(double latitude, double longitude) {
        int i;
        float[] result = new float[2];
        
        for (i = 0; i < stations; i++) {
            index[i] = i;
            distance[i] = Float.POSITIVE_INFINITY;
        
            if (Double.isNaN(station_lat[i])) continue;
            if (Double.isNaN(station_lon[i])) continue;
            Location.distanceBetween(latitude, longitude, 
                                station_lat[i], station_lon[i],
                                result);
            distance[i] = result[0];
            bearing[i] = result[1];
        }
        // index is rebuilt as 0..n-1 on each call, and Arrays.sort on objects is stable, so equal
        // distances keep database order.
        Arrays.sort(index, compDistance);
    }

    /**
     * Replaces all arrays with ones sized to the row count and returns that count; with no sort
     * order given, rows come in whatever order the query yields.
     */
    public int readDatabase(SQLiteDatabase db) {
        int i, n;

        String[] projection = {"id", "name", "latitude", "longitude", "elevation"};
        String sortOrder = null;
        String selection = null;

        cursor = db.query("stations",  
                        projection,  
                        selection,  
                        null, 
                        null, 
                        null, 
                        sortOrder);
        stations = 0;
        n = cursor.getCount();

        codes = new String[n];
        names = new String[n];
        labels = new String[n];
        station_lat = new double[n];
        station_lon = new double[n];
        station_alt = new int[n];
        index = new Integer[n];
        distance = new float[n];
        bearing = new float[n];
        
        cursor.moveToFirst();
        
        for (i = 0; i < n; i++) {
            codes[i] = cursor.getString(0);
            names[i] = cursor.getString(1);
            // A NULL coordinate becomes NaN and a NULL elevation becomes Integer.MAX_VALUE,
            // marking the value as absent.
            if (cursor.isNull(2)) {
                station_lat[i] = Double.NaN;
            } else {
                station_lat[i] = cursor.getDouble(2);
            }
            if (cursor.isNull(3)) {
                station_lon[i] = Double.NaN;
            } else {
                station_lon[i] = cursor.getDouble(3);
            }
            if (cursor.isNull(4)) {
                station_alt[i] = Integer.MAX_VALUE;
            } else {
                station_alt[i] = cursor.getInt(4);
            }
            
            cursor.moveToNext();
        }
        cursor.close();
        
        stations = n;
        return n;
    }

    DistanceComparator compDistance;

    /**
     * Compares station positions by their current distance; two infinite distances compare equal.
     */
    class DistanceComparator implements Comparator<Integer>
    {
        public int compare(Integer a, Integer b)
        {
            if (distance[a] < distance[b])
                return -1;
            if (distance[a] > distance[b])
                return 1;
            return 0;
        }
    }
}
