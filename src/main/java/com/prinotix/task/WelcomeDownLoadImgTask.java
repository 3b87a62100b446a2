/*
 * Downloads a welcome image to a file on external storage with a random suffix. Once the download
 * finishes, it stores that file's path in preferences under "activity_welcome_img", or an empty
 * string if the download failed. doInBackground only starts the xUtils download, whose callbacks
 * fire later. It returns true right away, so the task's Boolean result says nothing about whether
 * the image arrived.
 */
package com.prinotix.task;

import android.os.AsyncTask;
import android.os.Environment;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.prinotix.utils.PreferenceUtil;

import java.io.File;

public class WelcomeDownLoadImgTask  extends AsyncTask<String, Integer, Boolean>{
       String imgurl;
       String rand;
	   public  WelcomeDownLoadImgTask( String imgurl){
		   this.imgurl=imgurl;
		   // The suffix is an integer from 1 to 10000: Math.random() in [0,1) times 10000, plus 1,
		   // then truncated. For example, 0.42 gives 4201.
		   rand=String.valueOf((int) ((Math.random()*10000)+1));
	   }
	  @Override  
	    protected Boolean doInBackground(String... params) {  

          HttpUtils http=new HttpUtils();
          http.download(
        		  imgurl,
        		  Environment.getExternalStorageDirectory().getPath()+"/juanpi_welcome"+rand+".png",
        		  true,
        		  true,new RequestCallBack<File>(){
        		  @Override
        		  public void onSuccess(ResponseInfo<File> responseInfo) {
        		  // The path is rebuilt from the same rand, so it names the file this download
        		  // wrote.
        		  PreferenceUtil.putString("activity_welcome_img", Environment.getExternalStorageDirectory().getPath()+"/juanpi_welcome"+rand+".png");
        		  }
        		  @Override
        		  public void onFailure(HttpException error, String msg) {
        		  PreferenceUtil.putString("activity_welcome_img", "");
        		  }  
        		  });          
	        return true;  
	    }  
	  @Override  
	    protected void onPostExecute(Boolean result) {  
	          super.onPostExecute(result);

	     }  
}
