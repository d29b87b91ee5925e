/*
 * Registers the device with Google Cloud Messaging on a background thread. On success, the main
 * thread sends the id to the backend and then stores it. registerDevice creates the GCM instance
 * on the activity if it is missing, saves the returned id there and yields 0, or -1 on
 * IOException. onPostExecute acts only on 0.
 */
package ru.dordelia.fatesecrets;

import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import ru.dordelia.fatesecrets.utils.AppUtils;

class RegistrationTask extends AsyncTask<Void, Void, Integer> {
    final MainActivity activity;

    RegistrationTask(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return registerDevice(params);
    }

    @Override
    protected void onPostExecute(Integer result) {
        onRegistrationFinished(result);
    }

    protected Integer registerDevice(Void... params) {
        Integer result;
        try {
            if (activity.gcm == null) {
                activity.gcm = GoogleCloudMessaging.getInstance(activity.getApplicationContext());
            }

            // register is a blocking network call, which is why it runs inside doInBackground. On
            // failure activity.registrationId keeps its previous value.
            activity.registrationId = activity.gcm.register(activity.senderId);
            AppUtils.logMessage("Device registered");
            result = 0;
        } catch (IOException e) {
            e.printStackTrace();
            AppUtils.logMessage("Device wasn't registered: " +  e.getMessage());
            result = -1;
        }

        return result;
    }

    protected void onRegistrationFinished(Integer result) {
        if (result.intValue() == 0) {
            // Runs on the main thread. It uses the id that doInBackground wrote into the activity.
            activity.sendRegistrationIdToBackend(activity.registrationId);

            activity.storeRegistrationId(activity.getApplicationContext(), activity.registrationId);
        }
        super.onPostExecute(result);
    }


}
