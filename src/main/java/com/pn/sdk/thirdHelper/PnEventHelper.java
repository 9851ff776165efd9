/*
 * Keeps a persistent list of event names that have already been reported, so that one-time events
 * are counted once. The singleton loads the list from the PnSP key "envent_tracked" as a JSON
 * string array. trackedEvent answers whether a name has already been seen; when the name is new,
 * it appends it and writes the whole list back as JSON.
 */
package com.pn.sdk.thirdHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;

import java.util.ArrayList;
import java.util.List;

public class PnEventHelper {
    private static final String TAG = "PnSDK "+ PnEventHelper.class.getSimpleName();

    final private String EVENT_TRACKED = "envent_tracked";
    private List trackedEnventList;

    String logHead = "事件统计助手>> ";
    private static PnEventHelper instance;
    private PnEventHelper(){
        // An empty stored string makes Gson return null, and malformed JSON throws and is caught;
        // either way the list falls back to a new empty ArrayList.
        String trackedEventStrs = (String)PnSP.get(EVENT_TRACKED, "");
        PnLog.d(TAG,logHead+"历史统计事件: "+ trackedEventStrs);
        try {
            Gson gson = new Gson();
            trackedEnventList = gson.fromJson(trackedEventStrs, new TypeToken<List<String>>(){}.getType());
        } catch (Exception e) {
            e.printStackTrace();
            PnLog.e(TAG,logHead+"已统计事件的json串转换成List时发生异常！");
        }
        if (trackedEnventList!=null && trackedEnventList.size()>0 ){
            PnLog.d(TAG,logHead+"历史统计事件数量："+trackedEnventList.size());
        }else {
            trackedEnventList = new ArrayList();
            PnLog.d(TAG,logHead+"不存在历史统计事件。");

        }

    }

    //公开的静态方法，用来获取唯一对象
    public static PnEventHelper getInstance(){
        if (instance==null)
        {
            synchronized (PnEventHelper.class) {
                if (instance==null)
                    instance=new PnEventHelper();
            }
        }
        return instance;
    }

    /**
     * Returns true only when the name is already recorded, which means the caller should skip it.
     * Names containing "dup" always return false and are never recorded. For example, "login_dup"
     * returns false on every call, while "first_pay" returns false the first time and true
     * afterwards.
     */
    public boolean trackedEvent(String eventName){
        if(eventName.contains("dup")){
            PnLog.d(TAG,logHead+"事件名称包含dup,可以重复统计。");
            return false;
        }

       if (trackedEnventList!=null){
           if((trackedEnventList.indexOf(eventName))!=-1){
               PnLog.d(TAG,logHead+eventName+" 已统计过，取消统计。");
               return true;
           }else {
               PnLog.d(TAG,logHead+"新增统计事件: "+ eventName);
               trackedEnventList.add(eventName);
               //更新统计至SharedPreferences
               saveTrackedEnventToSP();
               return false;
           }
       }else {
           // Reached only after clearTrackedList has nulled the list; from then on every name
           // returns false and nothing is stored.
           return false;
       }
    }

    private void saveTrackedEnventToSP(){
        // An empty list is never written, so the stored string keeps its earlier value.
        if (trackedEnventList ==null||trackedEnventList.size()==0){
            PnLog.d(TAG,logHead+"事件列表没有值, return");

            return;
        }
        String trackedEventStr ="";
        Object json = null;
        try {
            Gson gson = new Gson();
            json = gson.toJson(trackedEnventList); //List 转换
        } catch (Exception e) {
            e.printStackTrace();
            PnLog.e(TAG,logHead+"保存已统计事件的List对象转换成json串时发生异常");
        }
        try {
            if (json!=null){
                // If the conversion above failed, trackedEventStr stays "" and that empty string
                // is what gets stored.
                trackedEventStr = json.toString();
                PnLog.d(TAG,logHead+"已统计的事件: "+ trackedEventStr);
            }else {
                PnLog.d(TAG,logHead+"trakedEventList to Object faild! ");
            }
        } catch (Exception e) {
            PnLog.e(TAG,logHead+"trakedEventList to String faild! ");
        }

        PnLog.d(TAG,logHead+"SP存储已统计事件: "+ trackedEventStr);
        PnSP.put(EVENT_TRACKED, trackedEventStr);
    }


    /**
     * Clears only the in-memory list; the string stored in PnSP is left as it was. An already
     * empty list is left in place rather than set to null.
     */
    public void clearTrackedList(){
        if (trackedEnventList!=null&&trackedEnventList.size()>0){
            PnLog.d(TAG,logHead+ "clearTrackedList()" );
            trackedEnventList.clear();
            trackedEnventList = null;
        }

    }
}
