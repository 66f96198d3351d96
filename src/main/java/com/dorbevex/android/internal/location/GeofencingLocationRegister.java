/*
 * Keeps the device's registered geofences in step with the geofence areas of the loaded campaigns,
 * using the Google Play services geofencing client when it is available and the Huawei geofence
 * service otherwise. A comma-joined list of request identifiers is kept in a private preferences
 * file, and it holds only identifiers the service has confirmed. On each sync that list is read,
 * identifiers no campaign uses any more are removed, and areas not yet listed are added. The list
 * changes only in the success callbacks of the add and remove tasks. The constructor wipes the
 * file when its stored format version is older than the current one.
 */
package com.dorbevex.android.internal.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.campaign.CampaignTriggerManager;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignGeofencingArea;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.huawei.hms.location.GeofenceRequest;
import com.huawei.hms.location.GeofenceService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeofencingLocationRegister
{

    private static final Ln logger = new Ln(GeofencingLocationRegister.class);

    private static final String PREFS_NAME = "dorbevex_geofencing";
    private static final String KEY_LOADED_GEOFENCES = "LOADED_GEOFENCES";
    private static final String KEY_VERSION_SHARED_PREFERENCES = "VERSION";
    /**
     * Joins and splits the saved identifiers, so the list ["a","b"] is stored as "a,b".
     */
    private static final String KEY_SEPARATOR = ",";

    /**
     * Written beside the list on every save. A file whose stored version is below this value is
     * wiped when the register is constructed; an absent version reads as 0.
     */
    private static final Integer VERSION_SHARED_PREFERENCES = 1;

    private final GeofencingClient mGmsGeofencingClient;
    /**
     * May be null. Each use is guarded, and Google Play services is always checked first.
     */
    private final GeofenceService mHmsGeofenceService;
    /**
     * The same intent is passed to either service when geofences are added.
     */
    private final PendingIntent mPendingIntent;
    private final CampaignTriggerManager campaignTriggerManager;
    private final Context mContext;
    private final SharedPreferences mSharedPreferences;
    /**
     * Looked up by area identifier to get the trigger event name that each geofence is built with.
     */
    private final Database mDatabase;

    /**
     * This component is used to manage locations monitored by NorleNor SDK.
     *
     * @param context                NorleNor SDK context.
     * @param campaignTriggerManager internal campaign trigger manager instance.
     */
    public GeofencingLocationRegister(Context context, CampaignTriggerManager campaignTriggerManager, Database database)
    {
        mContext = context;
        this.campaignTriggerManager = campaignTriggerManager;
        mGmsGeofencingClient = LocationServices.getGeofencingClient(context);
        mHmsGeofenceService = Configuration.getHmsGeofenceService();
        mPendingIntent = FaSdkReceiver.getGeofencingPendingIntent(context);
        mDatabase = database;

        // The preferences must be opened before migrateGeofenceData reads the stored version.
        mSharedPreferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        migrateGeofenceData();
    }

    /**
     * Register geofence areas
     * <p>
     * This will retrieve all campaigns containing geofence triggers and register the corresponding areas.
     */
    public void register()
    {
        campaignTriggerManager.loadCampaigns();
        List<CampaignGeofencingArea> allMonitoredAreas = campaignTriggerManager.getAllMonitoredGeofencingAreas();
        // The full set of monitored areas is passed on, and registerGeofences works out the
        // difference against what is saved.
        registerGeofences(allMonitoredAreas);
    }

    /**
     * Register geofences
     *
     * @param areasToRegister This list contains areas to register. Nothing is done if null.
     */
    private synchronized void registerGeofences(List<CampaignGeofencingArea> areasToRegister)
    {
        // Diffs the requested areas against the saved identifiers. For example, saved "a,b" and
        // areas [b,c] give idsOfAreasToRemove [a] and areasToAdd [c], and once both tasks succeed
        // the file holds "b,c". An empty list removes every saved identifier, while null changes
        // nothing.
        if (areasToRegister == null)
        {
            return;
        }

        // The lock covers only the diff and the issuing of requests. The saved list is updated
        // later, in task callbacks that run outside this synchronized method.
        List<String> registeredGeofenceRequestIds = loadGeofenceRequestIdsFromSharedPreferences();

        List<String> requestIdsFromCampaigns = new ArrayList<>();
        List<CampaignGeofencingArea> areasToAdd = new ArrayList<>();
        List<String> idsOfAreasToRemove = new ArrayList<>();

        //Look for zones we didn't registered yet
        for (CampaignGeofencingArea areaToRegister : areasToRegister)
        {
            String requestId = areaToRegister.getAreaId();
            requestIdsFromCampaigns.add(requestId);
            // An area whose identifier is already saved is not sent to the service again.
            if (!registeredGeofenceRequestIds.contains(requestId))
            {
                areasToAdd.add(areaToRegister);
            }
        }

        //Look for zones we no longer need to monitor
        for (String previouslyRegisteredRequestId : registeredGeofenceRequestIds)
        {
            if (!requestIdsFromCampaigns.contains(previouslyRegisteredRequestId))
            {
                idsOfAreasToRemove.add(previouslyRegisteredRequestId);
            }
        }

        //Remove obsolete zones first, then add the new ones
        if (!idsOfAreasToRemove.isEmpty())
        {
            // Removal is issued before adding, but both run as asynchronous tasks. Each callback
            // rereads the saved list before writing, so when the callbacks run one after the other
            // the example above ends at "b,c" in either order.
            removeGeofencesCampaigns(idsOfAreasToRemove);
        }

        if (!areasToAdd.isEmpty())
        {
            addGeofencesCampaigns(areasToAdd);
        }
    }

    /**
     * Method to call in case of deletion of a campaign to unregister the areas.
     *
     * @param campaignToUnregister campaign containing the areas to remove.
     */
    public void unregisterGeofences(Campaign campaignToUnregister)
    {
        // Sends every area identifier of the given campaign for removal. A null or empty area list
        // does nothing, and the saved list changes only if the service reports success.
        List<CampaignGeofencingArea> allMonitoredGeofence = campaignToUnregister.getAllMonitoredGeofences();
        List<String> requestIdsToRemove = new ArrayList<>();
        if (allMonitoredGeofence != null && !allMonitoredGeofence.isEmpty())
        {
            for (CampaignGeofencingArea area : allMonitoredGeofence)
            {
                requestIdsToRemove.add(area.getAreaId());
            }
            removeGeofencesCampaigns(requestIdsToRemove);
        }
    }

    /**
     * Clears the saved list first, so register treats every monitored area as unregistered and
     * sends all of them to the service again. The version key is cleared too and is written back
     * on the next successful save.
     */
    public void registerGeofencesFromReboot()
    {
        clearSharedPreferences();
        register();
    }

    private void migrateGeofenceData()
    {
        // A missing version reads as 0, so a file written without a version, or one just cleared,
        // is wiped.
        if (mSharedPreferences.getInt(KEY_VERSION_SHARED_PREFERENCES, 0) < VERSION_SHARED_PREFERENCES)
        {
            clearSharedPreferences();
            logger.d("Migrated geofence data to version : " + VERSION_SHARED_PREFERENCES);
        }
    }


    /**
     * Overwrites the whole list and stamps the current version. apply updates the in-memory values
     * at once and writes to disk in the background, so the next load already sees the new list.
     */
    private void saveGeofenceRequestIdsToSharedPreferences(List<String> geofenceRequestIds)
    {
        String geofenceRequestStringToSave = TextUtils.join(KEY_SEPARATOR, geofenceRequestIds);
        SharedPreferences.Editor sharedPreferencesEditor = mSharedPreferences.edit();
        sharedPreferencesEditor.putString(KEY_LOADED_GEOFENCES, geofenceRequestStringToSave)
                .putInt(KEY_VERSION_SHARED_PREFERENCES, VERSION_SHARED_PREFERENCES)
                .apply();
    }

    private void clearSharedPreferences()
    {
        SharedPreferences.Editor sharedPreferencesEditor = mSharedPreferences.edit();
        // Removes every key in this file, the version included.
        sharedPreferencesEditor.clear()
                .apply();
    }

    private List<String> loadGeofenceRequestIdsFromSharedPreferences()
    {
        List<String> loadedGeofencesRequestId = new ArrayList<>();
        String loadedGeofencesString = mSharedPreferences.getString(KEY_LOADED_GEOFENCES, null);
        // An empty saved list must not be read back as a single empty identifier
        if (!TextUtils.isEmpty(loadedGeofencesString))
        {
            // split drops trailing empty strings. Arrays.asList gives a fixed-size list, so it is
            // copied into an ArrayList that callers may add to and remove from.
            loadedGeofencesRequestId.addAll(Arrays.asList(loadedGeofencesString.split(KEY_SEPARATOR)));
        }
        return loadedGeofencesRequestId;
    }

    private void addGeofencesCampaigns(final List<CampaignGeofencingArea> areasToRegister)
    {
        // Only adding needs fine location permission. Without it nothing is sent and nothing is
        // saved, so these areas still count as unregistered on the next sync and are tried again.
        if (FaLocationManager.isPermissionGranted(mContext, Manifest.permission.ACCESS_FINE_LOCATION))
        {
            // The Huawei service is used only when Play services is unavailable and the service
            // instance is non-null. With neither available, nothing is saved.
            if (Configuration.isGooglePlayServicesAvailable())
            {
                addGeofencesWithGms(areasToRegister);
            }
            else if (mHmsGeofenceService != null)
            {
                addGeofencesWithHms(areasToRegister);
            }
            else
            {
                logger.d("Unable to find a geofencing service on this device: geofencing campaigns will not work.");
            }
        }
        else
        {
            logger.d("Location permission is not granted. NorleNor SDK cannot create geofences.");
        }
    }

    private void addGeofencesWithGms(List<CampaignGeofencingArea> areasToRegister)
    {
        List<Geofence> geofenceList = new ArrayList<>();

        for (CampaignGeofencingArea areaToRegister : areasToRegister)
        {
            // Areas for which the builder returns null are skipped and never saved, so the next
            // sync tries them again.
            Geofence geofence = areaToRegister.createGmsGeofence(mDatabase.getTriggerEventName(areaToRegister.getAreaId()));
            if (geofence != null)
            {
                geofenceList.add(geofence);
            }
        }

        // The service is never called with an empty list.
        if (geofenceList.isEmpty())
        {
            return;
        }

        // Kept final so that the success callback can read back exactly the geofences that were
        // sent.
        final GeofencingRequest geofencingRequest = new GeofencingRequest.Builder().addGeofences(geofenceList).build();
        mGmsGeofencingClient.addGeofences(geofencingRequest, mPendingIntent)
                .addOnSuccessListener(new OnSuccessListener<Void>()
                {
                    @Override
                    public void onSuccess(Void result)
                    {
                        StringBuilder addedGeofencesMessage = new StringBuilder();
                        addedGeofencesMessage.append("The following geofences were added with success : ").append("\n");
                        addedGeofencesMessage.append("-------------").append("\n");

                        // The saved list is reloaded at callback time rather than reused from
                        // registerGeofences, so identifiers saved by other callbacks in the
                        // meantime are kept.
                        List<String> loadedGeofencesRequestId = loadGeofenceRequestIdsFromSharedPreferences();

                        for (Geofence requestGeofence : geofencingRequest.getGeofences())
                        {
                            String requestId = requestGeofence.getRequestId();

                            addedGeofencesMessage.append("Geofence request identifier : ").append(requestId).append("\n");
                            loadedGeofencesRequestId.add(requestId);
                        }

                        addedGeofencesMessage.append("-------------").append("\n");
                        logger.d(addedGeofencesMessage.toString());
                        // Added identifiers are persisted only here. If the task fails, the saved
                        // list is left unchanged.
                        saveGeofenceRequestIdsToSharedPreferences(loadedGeofencesRequestId);
                    }
                })
                .addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(Exception e)
                    {
                        logger.e("Failed to register geofences : " + e.getMessage());
                    }
                });
    }

    private void addGeofencesWithHms(List<CampaignGeofencingArea> areasToRegister)
    {
        List<com.huawei.hms.location.Geofence> geofenceList = new ArrayList<>();

        for (CampaignGeofencingArea areaToRegister : areasToRegister)
        {
            com.huawei.hms.location.Geofence geofence = areaToRegister.createHmsGeofence(mDatabase.getTriggerEventName(areaToRegister.getAreaId()));
            if (geofence != null)
            {
                geofenceList.add(geofence);
            }
        }

        if (geofenceList.isEmpty())
        {
            return;
        }

        // ENTER_INIT_CONVERSION asks the service to report an enter conversion for geofences the
        // device is already inside when they are created.
        final GeofenceRequest geofenceRequest = new GeofenceRequest.Builder().setInitConversions(GeofenceRequest.ENTER_INIT_CONVERSION).createGeofenceList(
                geofenceList).build();
        mHmsGeofenceService.createGeofenceList(geofenceRequest, mPendingIntent)
                .addOnSuccessListener(new com.huawei.hmf.tasks.OnSuccessListener<Void>()
                {
                    @Override
                    public void onSuccess(Void result)
                    {
                        StringBuilder addedGeofencesMessage = new StringBuilder();
                        addedGeofencesMessage.append("The following geofences were added with success : ").append("\n");
                        addedGeofencesMessage.append("-------------").append("\n");

                        List<String> loadedGeofencesRequestId = loadGeofenceRequestIdsFromSharedPreferences();

                        for (com.huawei.hms.location.Geofence requestGeofence : geofenceRequest.getGeofences())
                        {
                            // The unique id of each Huawei geofence is saved in the same list as
                            // the Play services request identifiers, and the same list is used for
                            // removal with either service.
                            String requestId = requestGeofence.getUniqueId();

                            addedGeofencesMessage.append("Geofence request identifier : ").append(requestId).append("\n");
                            loadedGeofencesRequestId.add(requestId);
                        }

                        addedGeofencesMessage.append("-------------").append("\n");
                        logger.d(addedGeofencesMessage.toString());
                        saveGeofenceRequestIdsToSharedPreferences(loadedGeofencesRequestId);
                    }
                })
                .addOnFailureListener(new com.huawei.hmf.tasks.OnFailureListener()
                {
                    @Override
                    public void onFailure(Exception e)
                    {
                        logger.e("Failed to register geofences : " + e.getMessage());
                    }
                });
    }

    private void removeGeofencesCampaigns(final List<String> geofenceRequestIdsToRemove)
    {
        // Unlike adding, removal does not check location permission. With neither service
        // available nothing is sent, and the saved list keeps these identifiers.
        if (Configuration.isGooglePlayServicesAvailable())
        {
            removeGeofencesFromGms(geofenceRequestIdsToRemove);
        }
        else if (mHmsGeofenceService != null)
        {
            removeGeofencesFromHms(geofenceRequestIdsToRemove);
        }
    }

    private void removeGeofencesFromGms(final List<String> geofenceRequestIdsToRemove)
    {
        mGmsGeofencingClient.removeGeofences(geofenceRequestIdsToRemove)
                .addOnSuccessListener(new OnSuccessListener<Void>()
                {
                    @Override
                    public void onSuccess(Void result)
                    {
                        // The saved list is pruned only after the service confirms removal. A
                        // failed removal leaves the identifiers saved, so the next sync that no
                        // longer needs them sends them for removal again.
                        displayAndSaveRemovedGeofences(geofenceRequestIdsToRemove);
                    }
                })
                .addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(Exception e)
                    {
                        logger.e("Failed to remove geofences : " + e.getMessage());
                    }
                });
    }

    private void removeGeofencesFromHms(final List<String> geofenceRequestIdsToRemove)
    {
        mHmsGeofenceService.deleteGeofenceList(geofenceRequestIdsToRemove)
                .addOnSuccessListener(new com.huawei.hmf.tasks.OnSuccessListener<Void>()
                {
                    @Override
                    public void onSuccess(Void result)
                    {
                        displayAndSaveRemovedGeofences(geofenceRequestIdsToRemove);
                    }
                })
                .addOnFailureListener(new com.huawei.hmf.tasks.OnFailureListener()
                {
                    @Override
                    public void onFailure(Exception e)
                    {
                        logger.e("Failed to remove geofences : " + e.getMessage());
                    }
                });
    }

    private void displayAndSaveRemovedGeofences(List<String> geofenceRequestIdsToRemove)
    {
        List<String> loadedGeofencesRequestId = loadGeofenceRequestIdsFromSharedPreferences();

        StringBuilder removeGeofencesMessage = new StringBuilder();
        removeGeofencesMessage.append("The following geofences were removed with success : ").append("\n");
        removeGeofencesMessage.append("-------------").append("\n");

        for (String geofenceToRemove : geofenceRequestIdsToRemove)
        {
            removeGeofencesMessage.append("Geofence request identifier : ").append(geofenceToRemove).append("\n");
            // List.remove(Object) drops only the first match, and an identifier that is not in the
            // list is ignored.
            loadedGeofencesRequestId.remove(geofenceToRemove);
        }

        removeGeofencesMessage.append("-------------").append("\n");
        logger.d(removeGeofencesMessage.toString());
        saveGeofenceRequestIdsToSharedPreferences(loadedGeofencesRequestId);
    }

}
