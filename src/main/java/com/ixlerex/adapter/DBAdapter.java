/*
 * Caches two server lists, hot deals and top websites, in local SQLite tables and reads them back
 * as lists of string maps. Each insert method empties its table and writes one row per map. It
 * also starts a background download of that row's image to external storage and stores only the
 * file name in the row. The get methods rebuild maps with the same keys from every row, and
 * deleteHotDeals clears the hot-deals table. Every method opens the database through the
 * DatabaseHelper made in the constructor.
 */
package com.ixlerex.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;

import com.ixlerex.helper.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class DBAdapter {

    /**
     * Created and told to CreateDatabase in the constructor, before any other method runs; each
     * method then opens its database through it.
     */
    private DatabaseHelper DBHelper;
    private Cursor curHot, curWeb;
    private Cursor curSelectHot, curSelectWeb;

    private String table_hot_deals = "hot_deals";
    private String table_top_web = "top_websites";

    /**
     * Set to "1" by either insert method and never reset, so both inserts return "1" once their
     * loop finishes.
     */
    private String flag = "0";
    private String NOMEDIA = ".nomedia";
    private String DBPath;

    public DBAdapter(Context context) throws IOException {

        DBHelper = new DatabaseHelper(context);
        DBHelper.CreateDatabase();
        DBPath = DatabaseHelper.DB_NEWPATH;

    }

    /**
     * Replaces the whole table: all rows are deleted first, so an empty list leaves the table
     * empty and still returns "1".
     */
    public String insertHotDeals(ArrayList<HashMap<String, String>> arrMainItem) {

        SQLiteDatabase helperdb = DBHelper.openDB();
        if (helperdb.delete(table_hot_deals, null, null) > 0) {

        }
        for (int i = 0; i < arrMainItem.size(); i++) {

            String retailer_id = arrMainItem.get(i).get("retailer_id");
            String img_path = arrMainItem.get(i).get("img_path");
            String cash_back = arrMainItem.get(i).get("cash_back");
            String our_price = arrMainItem.get(i).get("our_price");
            String store_price = arrMainItem.get(i).get("store_price");
            String title = arrMainItem.get(i).get("title");
            
            String diff = arrMainItem.get(i).get("diff");
            String offer_url_id = arrMainItem.get(i).get("offer_url_id");

            // download images
            String fileName = img_path.substring(img_path.lastIndexOf('/') + 1);
            // The file name is the text after the last '/', e.g. ".../img/shop.png" gives
            // "shop.png"; a path with no '/' is used whole. The download runs as its own task, so
            // the row can be inserted before the file exists, and items sharing a name write the
            // same file.
            new ImageDownloadAndSave(fileName, img_path).execute();

            ContentValues input = new ContentValues();
            input.put("retailer_id", retailer_id);
            // The row keeps the local file name, not the URL, so readers must join it with the
            // download folder to find the image.
            input.put("img_path", fileName);
            input.put("cash_back", cash_back);
            input.put("our_price", our_price);
            input.put("store_price", store_price);
            input.put("title", title);
            input.put("diff", diff);
            input.put("offer_url_id", offer_url_id);

            helperdb.insert(table_hot_deals, null, input);
        }

        flag = "1";
        return flag;
    }

    /**
     * Fetches one image off the main thread. The name and URL come from the constructor, so
     * execute is called with no arguments and doInBackground ignores its parameters.
     */
    private class ImageDownloadAndSave extends AsyncTask<String, Void, Bitmap> {

        String strFileName, strImgPath;

        public ImageDownloadAndSave(String fileName, String img_path) {
            this.strFileName = fileName;
            this.strImgPath = img_path;
        }

        @Override
        protected Bitmap doInBackground(String... arg0) {
            downloadImagesToSdCard(strFileName, strImgPath);
            return null;
        }

        private void downloadImagesToSdCard(String strFileName,
                String strImgPath) {
            try {
                URL url = new URL(strImgPath);
                File myDir = new File(
                        Environment.getExternalStorageDirectory() + "/getex");

                // The .nomedia file is created only together with a new folder; its presence keeps
                // these images out of the device's media scan.
                if (!myDir.exists()) {
                    myDir.mkdir();
                    File nomediaFile = new File(myDir, NOMEDIA);
                    if (!nomediaFile.exists()) {
                        nomediaFile.createNewFile();
                    }
                }

                String fname = strFileName;
                File file = new File(myDir, fname);
                // Any existing file of the same name is removed first; if the server then answers
                // with anything but 200, the method returns and no file is left.
                if (file.exists())
                    file.delete();

                URLConnection ucon = url.openConnection();
                InputStream inputStream = null;
                // A non-HTTP URL makes this cast throw; the generic catch below handles it and
                // only prints the stack trace.
                HttpURLConnection httpConn = (HttpURLConnection) ucon;
                httpConn.setRequestMethod("GET");
                httpConn.connect();

                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = httpConn.getInputStream();
                } else {
                    return;
                }

                FileOutputStream fos = new FileOutputStream(file);
                int totalSize = httpConn.getContentLength();

                int downloadedSize = 0;
                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                // Copies in 1 KB chunks until read reports the end of the stream.
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, bufferLength);
                    downloadedSize += bufferLength;
                }

                fos.close();
                inputStream.close();
                httpConn.disconnect();

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Follows the same replace-all pattern as insertHotDeals with four columns; each image is
     * again downloaded in the background under its last path segment.
     */
    public String insertTopWebsites(ArrayList<HashMap<String, String>> arrMainItem) {

        SQLiteDatabase helperdb = DBHelper.openDB();
        if (helperdb.delete(table_top_web, null, null) > 0) {

        }
        for (int i = 0; i < arrMainItem.size(); i++) {

            String retailer_id = arrMainItem.get(i).get("retailer_id");
            String img_path = arrMainItem.get(i).get("img_path");
            String cash_back = arrMainItem.get(i).get("cash_back");
            String title = arrMainItem.get(i).get("title");

            String fileName = img_path.substring(img_path.lastIndexOf('/') + 1);
            new ImageDownloadAndSave(fileName, img_path).execute();
            ContentValues input = new ContentValues();
            input.put("retailer_id", retailer_id);
            input.put("img_path", fileName);
            input.put("cash_back", cash_back);
            input.put("title", title);

            helperdb.insert(table_top_web, null, input);
        }

        flag = "1";
        return flag;
    }

    /**
     * Returns an empty list when the table has no rows, because moveToFirst then fails; the cursor
     * and database are closed before returning.
     */
    public ArrayList<HashMap<String, String>> getHotDeals() {

        ArrayList<HashMap<String, String>> fItem = new ArrayList<HashMap<String, String>>();

        SQLiteDatabase helperdb = DBHelper.openDB();
        String query = "SELECT * FROM " + table_hot_deals;
        curSelectHot = helperdb.rawQuery(query, null);

        if (curSelectHot.moveToFirst()) {

            do {

                HashMap<String, String> hmap = new HashMap<String, String>();

                String retailer_id = curSelectHot.getString(curSelectHot
                        .getColumnIndex("retailer_id"));
                // img_path holds the stored file name written by insertHotDeals, not the original
                // URL.
                String img_path = curSelectHot.getString(curSelectHot
                        .getColumnIndex("img_path"));
                String cash_back = curSelectHot.getString(curSelectHot
                        .getColumnIndex("cash_back"));
                String our_price = curSelectHot.getString(curSelectHot
                        .getColumnIndex("our_price"));
                String store_price = curSelectHot.getString(curSelectHot
                        .getColumnIndex("store_price"));
                String title = curSelectHot.getString(curSelectHot
                        .getColumnIndex("title"));

                String diff = curSelectHot.getString(curSelectHot
                        .getColumnIndex("diff"));
                String offer_url_id = curSelectHot.getString(curSelectHot
                        .getColumnIndex("offer_url_id"));

                hmap.put("retailer_id", retailer_id);
                hmap.put("img_path", img_path);
                hmap.put("cash_back", cash_back);
                hmap.put("our_price", our_price);
                hmap.put("store_price", store_price);
                hmap.put("title", title);
                hmap.put("diff", diff);
                hmap.put("offer_url_id", offer_url_id);

                fItem.add(hmap);
            } while (curSelectHot.moveToNext());

        }
        curSelectHot.close();
        helperdb.close();
        return fItem;
    }

    public ArrayList<HashMap<String, String>> getTopWebsites() {

        ArrayList<HashMap<String, String>> fItem = new ArrayList<HashMap<String, String>>();

        SQLiteDatabase helperdb = DBHelper.openDB();
        String query = "SELECT * FROM " + table_top_web;
        // Reuses the curSelectHot field for the top-websites query; it is closed before the method
        // returns.
        curSelectHot = helperdb.rawQuery(query, null);

        if (curSelectHot.moveToFirst()) {

            do {

                HashMap<String, String> hmap = new HashMap<String, String>();

                String retailer_id = curSelectHot.getString(curSelectHot
                        .getColumnIndex("retailer_id"));
                String img_path = curSelectHot.getString(curSelectHot
                        .getColumnIndex("img_path"));
                String cash_back = curSelectHot.getString(curSelectHot
                        .getColumnIndex("cash_back"));
                String title = curSelectHot.getString(curSelectHot
                        .getColumnIndex("title"));

                hmap.put("retailer_id", retailer_id);
                hmap.put("img_path", img_path);
                hmap.put("cash_back", cash_back);
                hmap.put("title", title);

                fItem.add(hmap);
            } while (curSelectHot.moveToNext());

        }
        curSelectHot.close();
        helperdb.close();
        return fItem;
    }

    public String deleteHotDeals() {

        SQLiteDatabase helperdb = DBHelper.openDB();
        boolean retval;
        // Returns "1" when rows were removed and "0" when the table was already empty.
        retval = helperdb.delete(table_hot_deals, null, null) > 0;
        String strFlag = retval ? "1" : "0";
        helperdb.close();
        return strFlag;
    }

}
