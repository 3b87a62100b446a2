/*
 * Shows a dialog built from the personal_dialog layout with three image buttons. The flag given to
 * any constructor decides whether the third button's row is hidden.
 */
package com.prinotix.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.prinotix.juanpi013.R;

public class PersonalDialog extends Dialog implements View.OnClickListener{
	private Context cx;
	
	private LinearLayout btn3_parent;
	private ImageButton btn1,btn2,btn3;
	
	/**
	 * True hides btn3_parent in init, leaving two buttons.
	 */
	private boolean twobtns;

	public PersonalDialog(Context context,boolean twobtn) {
		super(context);
		cx=context;
		twobtns=twobtn;
	}

	protected PersonalDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener,boolean twobtn) {
		super(context, cancelable, cancelListener);
		cx=context;
		twobtns=twobtn;
	}

	public PersonalDialog(Context context, int theme,boolean twobtn) {
		super(context, theme);
		cx=context;
		twobtns=twobtn;
	}
	
	/**
	 * Dialog.onCreate runs on the first show() or create(), so the button fields stay null until
	 * then.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		init();
	}

	@Override
	public void onClick(View v) {
		
	}
	
	
	private void init() {
		View view = LayoutInflater.from(cx).inflate(R.layout.personal_dialog,null);
		
		setContentView(view);//先把布局设置好，后在进行对布局的操作
		
		btn1=(ImageButton)findViewById(R.id.personal_dialog_btn1);
		btn2=(ImageButton)findViewById(R.id.personal_dialog_btn2);
		btn3=(ImageButton)findViewById(R.id.personal_dialog_btn3);
		
		btn3_parent=(LinearLayout)findViewById(R.id.personal_dialog_btn3_parent);
		
		if(twobtns){
			// GONE removes the row from the layout, so it takes no space.
			btn3_parent.setVisibility(View.GONE);
		}
	}

}
