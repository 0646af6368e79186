/*
 * Keeps a persistent map from product id to the last order id recorded for it, stored as JSON in
 * the app's files directory. The constructor loads the file, and every put or remove rewrites the
 * whole file, all under one lock. Before each save the current file is copied to a .bak file and
 * the new contents are written to a .tmp file. Loading falls back to the backup when the main file
 * is missing, empty or unparseable, so a save interrupted before the rename leaves the previous
 * contents readable.
 */
package com.velvatro.gp.billing;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class GameOrderCache{

    /**
     * Guards map and the three files. Java monitors are reentrant, so put and remove can call save
     * while already holding this lock.
     */
    private final Object lock = new Object();

    private Map<String, GameOrderMapping> map = new HashMap<>();
    private File file;
    private File bakFile;
    private File tmpFile;
    private final static String cacheFileName = "gp_order_cache.json";

    public GameOrderCache(Context context){
        file = new File(context.getFilesDir(), cacheFileName);
        bakFile = new File(context.getFilesDir(), cacheFileName + ".bak");
        tmpFile = new File(context.getFilesDir(), cacheFileName + ".tmp");

        load();
    }

    public void put(String productId, String orderId){
        synchronized (lock){
            GameOrderMapping m = new GameOrderMapping(productId, orderId);
            // A second put for the same product replaces its earlier order id and timestamp.
            map.put(productId, m);
            save();
        }
    }

    public String get(String productId){
        synchronized (lock){
            GameOrderMapping m = map.get(productId);
            // Returns null for a product that was never put or has already been removed.
            if (m == null)
                return null;
            else
                return m.orderId;
        }
    }

    public void remove(String productId){
        synchronized (lock){
            map.remove(productId);
            save();
        }
    }

    private void load(){
        synchronized (lock){
            JSONObject jsonObject = loadJson();
            map.clear();
            try{
                // If one entry is not a JSON object, getJSONObject throws and the catch logs it.
                // Entries already read stay in the map, and the remaining ones are skipped.
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONObject item = jsonObject.getJSONObject(key);
                    GameOrderMapping m = new GameOrderMapping();
                    // optString and optLong give an empty string and 0 for missing fields rather
                    // than throwing.
                    m.productId = item.optString("productId");
                    m.orderId = item.optString("orderId");
                    m.time = item.optLong("time");
                    map.put(key, m);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void save(){
        synchronized (lock){
            try{
                JSONObject jsonObject = new JSONObject();
                for (GameOrderMapping m : map.values()){
                    JSONObject item = new JSONObject();
                    item.put("productId", m.productId);
                    item.put("orderId", m.orderId);
                    item.put("time", m.time);
                    // For mappings made by put this key equals the map key, since put stores each
                    // mapping under its own productId. For example, put("gem_100", "GPA.1") is
                    // written as {"gem_100":{"productId":"gem_100","orderId":"GPA.1","time":...}}.
                    jsonObject.put(m.productId, item);
                }
                saveJson(jsonObject);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private JSONObject loadJson(){
        try{
            if (file.exists()){
                String json = read(file);
                if (json != null && json.length() > 0){
                    return new JSONObject(json);
                }
            }
        } catch (Exception ex){
            // json文件解析失败，尝试读取bak文件
        }
        // Reached when the main file is absent, empty or fails to parse. If the backup fails too,
        // an empty object is returned, so load starts with an empty map.
        try{
            if (bakFile.exists()){
                String json = read(bakFile);
                if (json != null && json.length() > 0){
                    return new JSONObject(json);
                }
            }
        } catch (Exception e2){

        }
        return new JSONObject();
    }

    private void saveJson(JSONObject jsonObject){
        try{
            String json = jsonObject.toString();

            // The backup holds the previous contents, which loadJson reads if the new file is lost
            // between the delete and the rename below.
            if (file.exists())
                copy(file, bakFile);

            // Writing to the temporary file first leaves the current file intact if this write
            // fails.
            write(tmpFile, json);

            if (file.exists())
                file.delete();
            tmpFile.renameTo(file);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private String read(File src) throws Exception {
        FileInputStream fis = new FileInputStream(src);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of file, which ends the loop. Bytes are decoded as UTF-8 only
        // after all of them are collected, so a multi-byte character split across two 1024-byte
        // reads stays whole.
        while((len=fis.read(buf))>0){
            outputStream.write(buf,0, len);
        }
        fis.close();
        return outputStream.toString("UTF-8");
    }

    private void write(File oFile, String data) throws Exception {
        FileOutputStream fos = new FileOutputStream(oFile);
        fos.write(data.getBytes("UTF-8"));
        fos.flush();
        fos.close();
    }

    private void copy(File src, File dest) throws Exception {
        FileInputStream fis = new FileInputStream(src);
        FileOutputStream fos = new FileOutputStream(dest);
        byte[] buf = new byte[1024];
        int len;
        while((len=fis.read(buf))>0){
            fos.write(buf,0, len);
        }
        fis.close();
        fos.close();
    }



}
