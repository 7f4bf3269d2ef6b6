/*
 * Lets the user pick media to upload into a target node. init reads the "node" extra and shows an
 * UploadMedia fragment. The single action-bar item queues every item marked selected in
 * CommonInfo.uploadlist with that node, then clears the fragment's selection and starts
 * UploadManager's upload; with nothing selected it shows a toast instead.
 */
package com.pelvomex.officebox;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.common.UploadManager;
import com.pelvomex.officebox.data.UploadItem;
import com.pelvomex.officebox.fragment.UploadMedia;

public class UploadActivity extends AppCompatActivity {

	String node;
    @Override 
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.activity_upload); 
        this.setTitle(getResources().getString(R.string.upload));
        
    	init();
    } 

    void init()
    {
    	// Without extras no fragment is added and node stays null.
    	if (getIntent().getExtras() != null)
        {
        	node = getIntent().getExtras().getString("node");
        	getSupportFragmentManager() 
        	.beginTransaction() 
        	.replace(R.id.content_frame, new UploadMedia()) 
        	.commit(); 
        }
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		
		menu.add(getResources().getString(R.string.upload)).setIcon(R.drawable.title_upload).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		  return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		
		boolean bSelect = false;
		for (int i=0;i<CommonInfo.uploadlist.size();i++) { 
			
			if(CommonInfo.uploadlist.get(i).getSelected()) {
				UploadItem upItem = CommonInfo.uploadlist.get(i);
				upItem.setUploadNode(node);
				UploadManager.addItem(upItem);
				bSelect=true;
				// finish may be called once per selected item, but the activity closes only after
				// this handler returns, so the remaining items, selectRelease and the upload
				// request still run.
				finish();
			}

       }
		
		if(bSelect)
		{
			selectRelease();
			UploadManager.requestUpload();
		}
		else
		{
			Toast.makeText(this, getResources().getString(R.string.seleftfile), Toast.LENGTH_SHORT).show();
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	public void selectRelease()
    {
    	UploadMedia uploadFragment = (UploadMedia) getSupportFragmentManager()
        		 .findFragmentById(R.id.content_frame);
    	uploadFragment.selectRelease();
    }
}
