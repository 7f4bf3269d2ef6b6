package com.pelvomex.officebox.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvomex.officebox.R;

public class UploadFile extends Fragment {

	public UploadFile() {
		setRetainInstance(true);
		// 안드로이드 os에 의해 device 방향이 바뀌면 onCreate() 함수가 다시 호출. 이를 막기 위해 사용
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// This still runs after each configuration change; only the instance is retained, and the
		// view is always inflated again.
		return inflater.inflate(R.layout.frag_upload_file, null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
