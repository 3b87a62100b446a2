/*
 * Fetches a page in the background with Jsoup, then on the UI thread reads the page's body text as
 * JSON and replaces the stored MenuAdapterTable rows with the entries of its "data" array.
 * doInBackground returns null when the fetch fails. onPostExecute then throws at its first step,
 * and the catch-all swallows that, so the stored rows stay as they were.
 */
package com.prinotix.task;

import android.os.AsyncTask;

import com.lidroid.xutils.exception.DbException;
import com.prinotix.gobal.GB;
import com.prinotix.table.MenuAdapterTable;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class InitMenuAdapterTableTask extends AsyncTask<String, Integer, Document> {

      
    @Override  
    protected Document doInBackground(String... params) {  
        Document doc = null;  
        try {  
            // params[0] is the URL to fetch, with a 60000 ms timeout.
            doc = Jsoup.connect(params[0]).timeout(60000).get();
        } catch (IOException e) {  
        } catch(Exception e){  
        }  
        return doc;  
    }  
      
      
    @Override  
    protected void onPostExecute(Document result) {  
       try{
        String json = result.select("body").get(0).text();
        JSONArray jarr = new JSONObject(json).getJSONArray("data");
        int max=jarr.length();
        MenuAdapterTable mytable=new MenuAdapterTable();
        // Rows are cleared only after the "data" array has parsed. An entry that fails later
        // leaves just the rows saved before it.
        GB.db.deleteAll(MenuAdapterTable.class);
        for(int i=0;i<max;i++){
        	
        mytable.setImg_Path(((JSONObject)jarr.opt(i)).getString("img_path"));
        mytable.setTitle(((JSONObject)jarr.opt(i)).getString("title"));
        mytable.setPage_Url(((JSONObject)jarr.opt(i)).getString("page_url"));
        mytable.setSub_Json(((JSONObject)jarr.opt(i)).getString("sub_json"));
        mytable.setRule(((JSONObject)jarr.opt(i)).getString("rule"));
        // "order" arrives as a string. A non-numeric value throws NumberFormatException, which the
        // last catch swallows.
        mytable.setOrder(Integer.parseInt(((JSONObject)jarr.opt(i)).getString("order")));
        GB.db.save(mytable);
        }
       }catch(JSONException | DbException e){
       }catch(Exception e){
       }
     }  
}
