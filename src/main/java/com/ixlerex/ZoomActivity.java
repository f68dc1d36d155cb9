/*
 * Shows one image full screen with a close button. The strpath extra counts as a web address when
 * it contains "http" anywhere, and otherwise as a file name in the getex folder on external
 * storage. Picasso loads either one into iv_zoom, scaled to fit.
 */
package com.ixlerex;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

public class ZoomActivity extends ActionBarActivity {

	private ImageView iv_zoom, iv_close;
	private String strpath;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_zoom);
        strpath = getIntent().getExtras().getString("strpath");
        
        
        iv_zoom = (ImageView) findViewById(R.id.iv_zoom);
        iv_close = (ImageView) findViewById(R.id.iv_close);
        
        if(strpath.contains("http")){
        	Picasso.with(this).load(strpath).noFade().fit().into(iv_zoom);
        }else{
        	// Example: "photo.jpg" loads the file getex/photo.jpg under the external storage
        	// directory.
        	Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/getex/"+strpath));
        	Picasso.with(this).load(uri).noFade().fit().into(iv_zoom);
        }
        
        iv_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Only finishes, skipping the default back handling.
		finish();
	}
}
