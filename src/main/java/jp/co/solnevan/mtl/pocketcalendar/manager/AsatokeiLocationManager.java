/*
 * Finds one device location and reports it once to an OnAsatokeiLocationListener. When Google Play
 * Services is available it connects a GoogleApiClient and requests fused updates, checking
 * location settings first unless the activity is the splash screen. Otherwise it registers the
 * platform LocationManager for GPS and network updates. A daemon timer ticking once a second ends
 * the search after about seven seconds. Most paths end in finishLocationSearch, which stops
 * updates and the timer, then reports either the kept Location or a failure; executeLocatioSearch
 * starts a search and stopLoctionSearch cancels one.
 */
package jp.co.solnevan.mtl.pocketcalendar.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.solnevan.mtl.pocketcalendar.activity.SplashActivity;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;

public class AsatokeiLocationManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private Context mContext;
    private LocationManager mLocationManager;
    private Timer locationTimer;
    private Location location;
    private int updateCount;
    private int updateLimit;
    private long currentTime;
    /**
     * Compared with currentTime, which grows by 1000 per tick: the eighth tick makes it 8000 >
     * 7000 and ends the search.
     */
    private static final long UPDATE_TIME_OUT = 7 * 1000L;

    private OnAsatokeiLocationListener mListener;
    private Activity mActivity;
    private GoogleApiClient mLocationClient;
    /**
     * Chosen once in the constructor, and it fixes which location path this object uses for its
     * whole lifetime.
     */
    private boolean isGooglePlayServicesValid;
    /**
     * When true, onConnected skips the settings check and requests fused updates directly,
     * provided fine-location permission is granted.
     */
    private boolean mIsSplash;

    public interface OnAsatokeiLocationListener {
        public void onLacationSettingAlert();

        public void onLocationManagerSuccess(Location location);

        public void onLocationSearchFailed();
    }

    public AsatokeiLocationManager(Context context, Activity activity) {
        mContext = context;
        mActivity = activity;
        mIsSplash = activity instanceof SplashActivity ? true : false;

        if (CommonUtil.checkPlayServices(mContext)) {
            isGooglePlayServicesValid = true;
            mLocationClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        } else {
            isGooglePlayServicesValid = false;
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * The listener may be null, and every callback to it is then skipped. On the platform path the
     * provider checks run first and can end the call early, before any timer is started.
     */
    public void executeLocatioSearch(OnAsatokeiLocationListener listener) {
        mListener = listener;

        if (!isGooglePlayServicesValid) {
            // GooglePlayServicesが利用できないため、LocationManagerを使う

            if (!hasActiveProvider()) {
                // アクティブなプロバイダなし
                if (mListener != null) {
                    mListener.onLocationSearchFailed();
                }
                return;
            }

            // The network provider must be enabled even when GPS is on; otherwise the listener is
            // asked to show a settings alert.
            if (!mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                if (mListener != null) {
                    mListener.onLacationSettingAlert();
                }
                return;
            }

            // Counts the providers registered below, e.g. 2 when GPS and network are both enabled,
            // and mLocationListener finishes after that many callbacks, from any provider.
            updateLimit = 0;

            try {
                if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
                    updateLimit++;
                }

                if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
                    updateLimit++;
                }
            } catch (SecurityException e) {
                // Without location permission the search ends here as failed, with no timer.
                stopLoctionSearch();
                if (mListener != null) {
                    mListener.onLocationSearchFailed();
                }
                return;
            }

            updateCount = 0;
        } else {
            // Connecting is asynchronous; the outcome arrives in onConnected or onConnectionFailed
            // while the timer below is already running.
            mLocationClient.connect();
        }
        currentTime = 0L;


        // A daemon timer does not keep the process alive; its task runs on a background thread, so
        // finishLocationSearch is posted to the UI thread of mActivity.
        locationTimer = new Timer(true);
        locationTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {

                        currentTime += 1000L;
                        if (currentTime > UPDATE_TIME_OUT) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finishLocationSearch();
                                }
                            });
                        }
                    }
                },
                0L,
                1000L);
    }

    private void stopTimer() {
        if (locationTimer != null) {
            locationTimer.cancel();
            locationTimer.purge();
            locationTimer = null;
        }
    }

    /**
     * Safe to call repeatedly: each part checks its own state. Clearing mLocationManager means the
     * platform updates are removed only once.
     */
    public void stopLoctionSearch() {
        if (mLocationManager != null) {
            try {
                mLocationManager.removeUpdates(mLocationListener);
            } catch (SecurityException e) {
                // 何もしない
            }
            mLocationManager = null;
        }
        // Fused updates are removed only while the client is connected, because the API needs a
        // connected client.
        if (mLocationClient != null && mLocationClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, mGooglaPlayLocationListener);
            mLocationClient.disconnect();
        }
        stopTimer();
    }

    /**
     * Returns true when the GPS or network provider is enabled. On the Play Services path it
     * borrows a LocationManager and clears it in finally, so stopLoctionSearch, which acts
     * whenever the field is set, does not treat it as an active platform search.
     */
    public boolean hasActiveProvider() {
        boolean isActiveProvider = false;
        if (!isGooglePlayServicesValid) {
            // LocationManagerを使うのみ有効

            if (mLocationManager == null) {
                mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            }
            try {
                if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    isActiveProvider = true;
                }
            } catch (NullPointerException e) {
                // 何もしない
            }
        } else {
            // GooglePlayServicesが動作しているので、一時的にLocationManagerを取得して確認する

            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            try {
                if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    isActiveProvider = true;
                }
            } catch (NullPointerException e) {
                // 何もしない
            } finally {
                mLocationManager = null;
            }
        }
        return isActiveProvider;
    }

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            updateCount++;
            // Keeps the more accurate fix, where a smaller accuracy radius is better; e.g. if 50 m
            // is kept, a 20 m fix replaces it, an 80 m fix does not, and an equal value replaces
            // it.
            if (AsatokeiLocationManager.this.location == null
                    || AsatokeiLocationManager.this.location.getAccuracy() >= location.getAccuracy()) {
                AsatokeiLocationManager.this.location = location;
            }

            // With updateLimit 2, the second callback finishes the search even if both came from
            // one provider.
            if (updateCount >= updateLimit) {
                finishLocationSearch();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private final com.google.android.gms.location.LocationListener mGooglaPlayLocationListener
            = new com.google.android.gms.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The fused path takes the first fix it receives and ends the search right away.
            AsatokeiLocationManager.this.location = location;
            finishLocationSearch();
        }
    };

    @Override
    public void onConnected(Bundle bundle) {
        if(mIsSplash){
            if ( ActivityCompat.checkSelfPermission( mContext, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) {
                // Without permission nothing is requested, and the timer later ends the search,
                // reporting failure when no location is held.
                LocationServices.FusedLocationApi.requestLocationUpdates( mLocationClient, createLocationRequest(), mGooglaPlayLocationListener );
            }
        }else{
            checkLocationSettings();
        }
    }

    private LocationRequest createLocationRequest(){
        // Balanced-power priority with a 5000 ms interval and a 16 ms fastest interval; the same
        // request is used for the settings check and for the updates.
        return  LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY).setInterval(5 * 1000).setFastestInterval(1 * 16);
    }

    private void checkLocationSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest( createLocationRequest() );
        // Asks the settings dialog to be shown without an option to suppress it in future.
        builder.setAlwaysShow(true);

        LocationSettingsRequest settingRequest = builder.build();

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mLocationClient, settingRequest);
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        if ( ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) {
                            LocationServices.FusedLocationApi.requestLocationUpdates( mLocationClient, createLocationRequest(), mGooglaPlayLocationListener );
                        }
                        break;
                    // The search is stopped, including its timer, and the system resolution dialog
                    // is started on mActivity; the listener is not called on this path, so the
                    // result goes to that activity's activity-result handling.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        stopLoctionSearch();

                        try{
                            status.startResolutionForResult(mActivity, 10001);
                        }catch(IntentSender.SendIntentException e) {
                            finishLocationSearch();
                        }
                        break;
                    // Any other settings status ends the search, reporting failure unless a
                    // location is already held.
                    default:
                        finishLocationSearch();
                        break;
                } // end switch
            }
        });
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        finishLocationSearch();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // The client reconnects on its own and onConnected requests updates again.
    }

    private void finishLocationSearch(){
        // Stopping first means no further location callbacks or timer ticks arrive after the
        // listener has been told the result.
        stopLoctionSearch();
        if (location == null) {
            if (mListener != null) {
                mListener.onLocationSearchFailed();
            }
        } else {
            if (mListener != null) {
                mListener.onLocationManagerSuccess(location);
            }
        }
    }
}
