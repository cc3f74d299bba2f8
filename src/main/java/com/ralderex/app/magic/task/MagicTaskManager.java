/*
 * Holds the latest StylizeTask for a context: starting a new one cancels a running predecessor,
 * and destroy cancels the task and drops its references.
 */
package com.ralderex.app.magic.task;

import android.content.Context;
import android.os.AsyncTask;

import com.ralderex.app.common.utils.callback.ResultCallback;
import com.ralderex.app.magic.process.StylizeTask;

import java.util.Map;
import java.util.concurrent.Executors;

public class MagicTaskManager {
    private StylizeTask task;
    private Context context;

    public MagicTaskManager(Context context){
        this.context = context;
    }

    public void cancelTask(){
        // Only a RUNNING task is cancelled. cancel(true) may interrupt the worker, and a cancelled
        // AsyncTask skips onPostExecute, so its callback is never called.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING){
            try {
                task.cancel(true);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    public void destroy(){
        cancelTask();
        if (task!=null){
            task.destroy();
            task = null;
        }
    }

    public void getMagicPhotofromTF(String inputFileName,String uri, String models, int styleSize,int styleIndex,ResultCallback<Map> callback) {
        cancelTask();
        task = new StylizeTask(context,inputFileName,uri,models,styleSize,styleIndex,callback);
        // Each call builds a new cached thread pool, so runs do not queue behind the shared
        // AsyncTask executor.
        task.executeOnExecutor(Executors.newCachedThreadPool());
    }
}
