/*
 * Shows and edits motion-detection settings of a remote device for one of four channels: an enable
 * switch, a sensitivity level and a stop-condition value, under one tab per channel. Callers set
 * the StreamingRx, channel, fragment level and two-pane flag before the view is built;
 * onCreateView needs the RemoteSetting, the host activity and, when not two-pane, the fragment
 * level. Each tab change stores the channel, then reloads the row texts and the switch from the
 * RemoteSetting. Clicking a row opens a single-choice dialog whose pick is written to the
 * RemoteSetting for the current channel and shown in that row, while toggling the switch writes
 * the enabled flag.
 */
package com.fensavia.remotesettinguilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;

import tw.com.fensavia.streaminglib.RemoteSetting;
import tw.com.fensavia.streaminglib.StreamingRx;

public class RemoteSettingMotionDetectionFragment extends RemoteSettingFragmentBase{
	
	/*class member*/
	private FragmentActivity _activity;
	/**
	 * Read again on each reload by loadInfoStr and setSwitchButton, so those methods always see
	 * the current RemoteSetting of the stream.
	 */
	private StreamingRx _streamingRx;
	/**
	 * Assigned only when setStreamingRx gets a non-null stream; onCreateView, the dialogs and the
	 * switch listener dereference it.
	 */
	private RemoteSetting _remoteSetting;
	/**
	 * Channel index 0..3, equal to the tab position; the tab listener overwrites it with the tab
	 * id's index in channelTabStrList.
	 */
	private int _channel = 0;
	private FragmentLevel _fragmentLevel;
	/**
	 * When false, onCreateView raises the fragment level, so _fragmentLevel must then be set.
	 */
	private boolean isTwoPages =false;

	private View baseView;
	
	private TabHost tabHost;
	private RelativeLayout motionDetectionEnableLayout;
	private LinearLayout motionSensitivityLayout;
	private LinearLayout motionStopConditionLayout;
	private TextView motionSensitivityInfo;
	private TextView motionStopConditionInfo;
	private Button motionDetectionEnableButton;
	private Switch motionDetectionEnableSwitch;
	private ToggleButton motionDetectionEnableToggle;

    /**
     * Drawn on a clicked row while its dialog is open; it is loaded near the end of onCreateView,
     * which is early enough because the row listeners only read it on a click.
     */
    private Drawable selectDrawable;
    /**
     * Codes kept in motionSensitivityListInt in the same high, medium, low order as the text and
     * enum lists.
     */
    private static final int REMOTE_SETTING_MOTION_SENSITIVITY_HIGH = 201;
    private static final int REMOTE_SETTING_MOTION_SENSITIVITY_MEDIUM = 202;
    private static final int REMOTE_SETTING_MOTION_SENSITIVITY_LOW = 203;
    private ArrayList<String> motionSensitivityListStr = new ArrayList<String>();
    private ArrayList<Integer> motionSensitivityListInt = new ArrayList<Integer>();
    private ArrayList<RemoteSetting.MotionSensitivity> motionSensitivityListMap = new ArrayList<RemoteSetting.MotionSensitivity>();
    private ArrayList<String> motionStopConditionListStr = new ArrayList<String>();
    /**
     * Tab ids in tab order, so an id's index is its channel number; filled once per instance
     * because onCreateView only adds to it when empty.
     */
    private ArrayList<String> channelTabStrList = new ArrayList<String>();
    
    /**
     * Stop-condition choices run from min to max in interval steps: 8, 10, ..., 120 gives
     * (120-8)/2+1 = 57 entries, and with max 30 it gives 12. A stored value below min is shown as
     * the default 14.
     */
    private short stopConditionMinNum = 8;
    private short stopConditionMaxNum = 120;
    private short stopConditionInterval = 2;
    private short stopConditionDefault = 14;

    /**
     * Sets the channel the tabs open on; only takes effect if called before onCreateView.
     */
    public void setChammel(int channel) {
        _channel = channel;
    }

    public void setFragmentLevel(FragmentLevel fragmentLevel) {
        _fragmentLevel = fragmentLevel;
    }

    /**
     * Caches the stream's RemoteSetting too; a null stream leaves any earlier RemoteSetting in
     * place.
     */
    public void setStreamingRx (StreamingRx streamingRX) {
    	_streamingRx = streamingRX;
    	if (_streamingRx!=null) {
    		_remoteSetting = _streamingRx.getRemoteSettingObj();
    	}
    }
    
    public void setTwoPages (boolean twoPages) {
        isTwoPages = twoPages;
    }
    
	public void setHandler (Handler handler) {
		
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException unless the host is a FragmentActivity.
        _activity = (FragmentActivity)activity;
     
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        baseView = inflater.inflate(R.layout.remote_setting_detail_tabs, container, false);
        
        // The layout's own motion title and its separator are hidden; the tabs title carries the
        // heading instead.
        TextView title = ((TextView)baseView.findViewById(R.id.Motion_Detection_Title));
        title.setVisibility(View.GONE);
        
        View line = baseView.findViewById(R.id.Motion_Detection_Title_Separated_1);
        line.setVisibility(View.GONE);
        
        TextView tabsTitle = ((TextView)baseView.findViewById(R.id.remote_setting_detail_tabs_title));
        tabsTitle.setText(_activity.getString(R.string.remote_setting_motion_detection));
        
        motionSensitivityInfo = ((TextView)baseView.findViewById(R.id.Motion_Sensitivity_Info));
        motionStopConditionInfo = ((TextView)baseView.findViewById(R.id.Motion_Stop_Condition_Info));
        
        // The three sensitivity lists are parallel: one index names the same level in each. The
        // dialog's which indexes the string and enum lists together, so their order must stay in
        // step. They are fields, so a recreated view empties them before filling them again.
        motionSensitivityListStr.clear();
        motionSensitivityListInt.clear();
        motionSensitivityListMap.clear();
        motionStopConditionListStr.clear();
        motionSensitivityListStr.add(_activity.getString(R.string.remote_setting_motion_sensitifity_high));
        motionSensitivityListStr.add(_activity.getString(R.string.remote_setting_motion_sensitifity_medium));
        motionSensitivityListStr.add(_activity.getString(R.string.remote_setting_motion_sensitifity_low));
        motionSensitivityListInt.add(REMOTE_SETTING_MOTION_SENSITIVITY_HIGH);
        motionSensitivityListInt.add(REMOTE_SETTING_MOTION_SENSITIVITY_MEDIUM);
        motionSensitivityListInt.add(REMOTE_SETTING_MOTION_SENSITIVITY_LOW);
        motionSensitivityListMap.add(RemoteSetting.MotionSensitivity.HIGH);
        motionSensitivityListMap.add(RemoteSetting.MotionSensitivity.MEDIUM);
        motionSensitivityListMap.add(RemoteSetting.MotionSensitivity.LOW);
    	// Setting_Type_1 devices get a shorter stop-condition range (max 30); every other type
    	// uses 120.
    	switch (_remoteSetting.getSettingType()){
    		case Setting_Type_1:
	        	stopConditionMaxNum = 30;
	        	break;
	        default:
	        	stopConditionMaxNum = 120;
	        	break;
    	}
        int item = stopConditionMinNum;
        while (item<=stopConditionMaxNum) {
        	motionStopConditionListStr.add(""+item);
        	item+=stopConditionInterval;
        }
        // Fills both row texts for the starting channel; the tab switches at the end of this
        // method reload them.
        loadInfoStr();
        
        motionDetectionEnableLayout = (RelativeLayout)baseView.findViewById(R.id.Motion_Detection_Enable_RelativeLayout);
        
        motionSensitivityLayout = ((LinearLayout)baseView.findViewById(R.id.Motion_Sensitivity_Layout));
        motionStopConditionLayout = ((LinearLayout)baseView.findViewById(R.id.Motion_Stop_Condition_Layout));
        
        motionSensitivityLayout.setOnClickListener(new LinearLayout.OnClickListener() {

			@Override
			public void onClick(View v) {
				
		        // setBackground exists only from API 16, so older devices use the deprecated
		        // setBackgroundDrawable.
		        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    v.setBackgroundDrawable(selectDrawable);
                } 
                else {
                	v.setBackground(selectDrawable);
                }
				final View layoutView = v;
				// which indexes the array built from motionSensitivityListStr, so it picks the
				// same level in the text and enum lists.
				DialogInterface.OnClickListener onListener = new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						Log.d("Remote Setting Motion","motion sensitivity: " + motionSensitivityListStr.get(which));
						// The setter is called only when the picked text differs from the row's
						// text, so choosing the current level sends nothing.
						if (!motionSensitivityInfo.getText().equals(motionSensitivityListStr.get(which))){
							_remoteSetting.setChannelMotionSensitivity(_channel, motionSensitivityListMap.get(which));
							updateListSubItem(motionSensitivityInfo, motionSensitivityListStr.get(which));
						}


                        // The highlight is cleared here after a pick, and when the dialog is
                        // cancelled.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            layoutView.setBackgroundDrawable(null);
                        } 
                        else {
                        	layoutView.setBackground(null);
                        }
						dialog.cancel();
					}
				};
				
				// The current row text serves as both title and preselection; showListDialog looks
				// up its index in the items.
				showListDialog((String)motionSensitivityInfo.getText(), 
								motionSensitivityListStr.toArray(new String[motionSensitivityListStr.size()]), 
								(String)motionSensitivityInfo.getText(), 
								onListener,
								layoutView);
			}
        });
        
        motionStopConditionLayout.setOnClickListener(new LinearLayout.OnClickListener(){

			@Override
			public void onClick(View v) {
				
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    v.setBackgroundDrawable(selectDrawable);
                } 
                else {
                	v.setBackground(selectDrawable);
                }
                
				final View layoutView = v;
				DialogInterface.OnClickListener onListener = new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Compares the raw stored value, not the row text: if the store holds 0,
						// the row shows 14, yet picking 14 still writes 14 because "0" differs
						// from "14".
						if (!(""+_remoteSetting.getChannelMotionStopCondition(_channel)).equals(motionStopConditionListStr.get(which))){
							// Every entry was built from an int, so parsing returns that int.
							int stopCondition = Integer.parseInt(motionStopConditionListStr.get(which));
							_remoteSetting.setChannelMotionStopCondition(_channel, stopCondition);
							updateListSubItem(motionStopConditionInfo, motionStopConditionListStr.get(which));
						}
						
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            layoutView.setBackgroundDrawable(null);
                        } 
                        else {
                        	layoutView.setBackground(null);
                        }

						dialog.cancel();
					}
				};
				
				showListDialog((String)motionStopConditionInfo.getText(), 
								motionStopConditionListStr.toArray(new String[motionStopConditionListStr.size()]), 
								(String)motionStopConditionInfo.getText(), 
								onListener,
								layoutView);
			}
        });
        
        // Switch needs API 14; older devices get a ToggleButton, and motionDetectionEnableButton
        // refers to whichever was built so the layout code below handles both.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
        	motionDetectionEnableSwitch = new Switch(_activity);
        	motionDetectionEnableButton = motionDetectionEnableSwitch;
        	// The checked state is set before the listener is attached, so this first setChecked
        	// writes nothing back.
        	if (_streamingRx.getRemoteSettingObj().getChannelMotionEnable(_channel)){
        		motionDetectionEnableSwitch.setChecked(true);
        	}else{
        		motionDetectionEnableSwitch.setChecked(false);
        	}
        	motionDetectionEnableSwitch.setOnCheckedChangeListener(motionDetectionEnableChangeListener);
        }else{
	       	motionDetectionEnableToggle = new ToggleButton(_activity);
	       	motionDetectionEnableButton = motionDetectionEnableToggle;
        	if (_streamingRx.getRemoteSettingObj().getChannelMotionEnable(_channel)){
        		motionDetectionEnableToggle.setChecked(true);
        	}else{
        		motionDetectionEnableToggle.setChecked(false);
        	}
        	motionDetectionEnableToggle.setOnCheckedChangeListener(motionDetectionEnableChangeListener);
        }
        
        
        // Pins the button to the right edge of the enable row.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);  
        param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        motionDetectionEnableLayout.addView(motionDetectionEnableButton, param);
        
        selectDrawable = _activity.getResources().getDrawable(R.drawable.list_item_pressed);
        // Giving the drawable the pressed and focused states makes it draw its pressed look while
        // set as a background.
        selectDrawable.setState(new int[] {android.R.attr.state_pressed, android.R.attr.state_focused});
        
        /*If the fragment is not embedded in the two-pane mode, the fragment 
         * level is raised by one. */
        if (!isTwoPages)
        	_fragmentLevel.enterFragment();
        
        tabHost = (TabHost)baseView.findViewById(R.id.detail_tabhost);

        baseView.findViewById(R.id.detail_motion_detection_infoFrame).setVisibility(View.VISIBLE);
       
        // setup() must precede addTab when the TabHost is found by id rather than hosted by a
        // TabActivity.
        tabHost.setup();
        TabHost.TabSpec tabSpec = null;
        // Each tab's id is its label string, which is what channelTabStrList holds, and all four
        // tabs share the one content frame whose values are swapped on tab change.
        tabSpec = tabHost.newTabSpec(_activity.getString(R.string.remote_setting_channel_0));
        tabSpec.setIndicator(_activity.getString(R.string.remote_setting_channel_0), null);
        tabSpec.setContent(R.id.detail_motion_detection_infoFrame);
        tabHost.addTab(tabSpec);
        
        tabSpec = tabHost.newTabSpec(_activity.getString(R.string.remote_setting_channel_1));
        tabSpec.setIndicator(_activity.getString(R.string.remote_setting_channel_1), null);
        tabSpec.setContent(R.id.detail_motion_detection_infoFrame);
        tabHost.addTab(tabSpec);
        
        tabSpec = tabHost.newTabSpec(_activity.getString(R.string.remote_setting_channel_2));
        tabSpec.setIndicator(_activity.getString(R.string.remote_setting_channel_2), null);
        tabSpec.setContent(R.id.detail_motion_detection_infoFrame);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec(_activity.getString(R.string.remote_setting_channel_3));
        tabSpec.setIndicator(_activity.getString(R.string.remote_setting_channel_3), null);
        tabSpec.setContent(R.id.detail_motion_detection_infoFrame);
        tabHost.addTab(tabSpec);
        
        // Registered after the tabs are added, so the automatic selection of tab 0 during addTab
        // does not call it.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// indexOf returns -1 if the id is not in the list; the ids and list entries come
				// from the same four strings.
				_channel = channelTabStrList.indexOf(tabId);
				
				loadInfoStr();
				setSwitchButton();
			}
        	
        });
        
        if (channelTabStrList.isEmpty()) {
        	channelTabStrList.add(_activity.getString(R.string.remote_setting_channel_0));
        	channelTabStrList.add(_activity.getString(R.string.remote_setting_channel_1));
			channelTabStrList.add(_activity.getString(R.string.remote_setting_channel_2));
			channelTabStrList.add(_activity.getString(R.string.remote_setting_channel_3));
		}
        
        // switch to a neighbouring tab first so the tab-changed listener fires for the current channel
        // (that first switch sets _channel to the neighbour, so the starting channel is kept here)
        int startChannel = _channel;
        // addTab leaves tab 0 current, and selecting the already-current tab does not fire the
        // listener, so a neighbour is selected first. For _channel 0: tab 1 sets _channel to 1 and
        // reloads, then tab 0 sets it back to 0 and reloads.
        if (_channel==3){
        	tabHost.setCurrentTab(_channel-1);
        	tabHost.setCurrentTab(startChannel);
        }else{
        	tabHost.setCurrentTab(_channel+1);
        	tabHost.setCurrentTab(startChannel);
        }
 
        return baseView;
    }

    /**
     * The stored flag is written only when it differs from the new state, so the setChecked calls
     * in setSwitchButton, which copy the stored value, trigger no write.
     */
    private CompoundButton.OnCheckedChangeListener motionDetectionEnableChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			Log.d("Remote Setting Motion","OnCheckedChangeListener");
			
			if (isChecked){
				Log.d("Motion", "set Checked");
				if (!_remoteSetting.getChannelMotionEnable(_channel)){
					_remoteSetting.setChannelMotionEnable(_channel, true);
				}
			}else{
				Log.d("Motion", "set Un Checked");
				if (_remoteSetting.getChannelMotionEnable(_channel)){
					_remoteSetting.setChannelMotionEnable(_channel, false);
				}
			}
		}
    };
    
    /**
     * Reads whichever of the two widgets exists for the API level and writes its checked state
     * only when it differs from the stored flag.
     */
    private View.OnClickListener motionDetectionEnableclickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Log.d("Remote Setting Motion","OnClickListener");
			
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				if (motionDetectionEnableSwitch.isChecked()){
					if (!_remoteSetting.getChannelMotionEnable(_channel)){
						_remoteSetting.setChannelMotionEnable(_channel, true);
					}
				}else{
					if (_remoteSetting.getChannelMotionEnable(_channel)){
						_remoteSetting.setChannelMotionEnable(_channel, false);
					}
				}
			}else{
				if (motionDetectionEnableToggle.isChecked()){
					if (!_remoteSetting.getChannelMotionEnable(_channel)){
						_remoteSetting.setChannelMotionEnable(_channel, true);
					}
				}else{
					if (_remoteSetting.getChannelMotionEnable(_channel)){
						_remoteSetting.setChannelMotionEnable(_channel, false);
					}
				}
			}
		}
    };
    
    /**
     * Shows a single-choice dialog over items with checkedItemStr preselected; listener handles a
     * pick, and the cancel button or a back/outside dismissal clears layoutView's highlight.
     */
    private void showListDialog (String title,
    							 String items[], 
    							 String checkedItemStr, 
    							 DialogInterface.OnClickListener listener,
    							 final View layoutView) {
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		int num = 0;
		ArrayList<String> itemList = new ArrayList<String>(Arrays.asList(items));
		DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    layoutView.setBackgroundDrawable(null);
                } 
                else {
                	layoutView.setBackground(null);
                }
			}
		};
		// Linear search for the preselected index; if nothing matches, num ends equal to
		// items.length.
		while (num<itemList.size()){
			if (itemList.get(num).equals(checkedItemStr)){
				break;
			}
			num++;
		}
		
		builder.setTitle(title);
		builder.setNegativeButton(_activity.getString(R.string.button_cancel), onCancel);
		// Routing dismissal to the same handler as the cancel button means the row highlight is
		// cleared on either path.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onCancel.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
			}
		});
		builder.setSingleChoiceItems(items, num, listener);
		builder.show();
    }
  
    private void updateListSubItem (TextView text_view, final String info) {	        		
		text_view.setText(info);
    }
    /**
     * Sets both row texts from the stored values for _channel; a stored stop condition below 8,
     * such as 0, is shown as "14".
     */
    private void loadInfoStr(){
    	
    	RemoteSetting.MotionSensitivity sensitivity = _streamingRx.getRemoteSettingObj().getChannelMotionSensitivity(_channel);
    	switch (sensitivity) {
	        case HIGH:
	        	motionSensitivityInfo.setText(_activity.getString(R.string.remote_setting_motion_sensitifity_high));
	        	break;
	        case MEDIUM:
	        	motionSensitivityInfo.setText(_activity.getString(R.string.remote_setting_motion_sensitifity_medium));
	        	break;
	        case LOW:
	        	motionSensitivityInfo.setText(_activity.getString(R.string.remote_setting_motion_sensitifity_low));
	        	break;
	    }

    	int condition = _remoteSetting.getChannelMotionStopCondition(_channel);
    	if (condition<stopConditionMinNum) condition = stopConditionDefault;
    	motionStopConditionInfo.setText(""+ condition);
    }
    
    /**
     * Copies the stored enable flag of _channel into whichever widget exists; setChecked fires the
     * change listener, which writes nothing because the values already agree.
     */
    private void setSwitchButton(){
    	
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			if (_streamingRx.getRemoteSettingObj().getChannelMotionEnable(_channel)){
				motionDetectionEnableSwitch.setChecked(true);
			}else{
				motionDetectionEnableSwitch.setChecked(false);
			}
		} else {
			if (_streamingRx.getRemoteSettingObj().getChannelMotionEnable(_channel)){
				motionDetectionEnableToggle.setChecked(true);
			} else {
				motionDetectionEnableToggle.setChecked(false);
			}
		}
    }
}
