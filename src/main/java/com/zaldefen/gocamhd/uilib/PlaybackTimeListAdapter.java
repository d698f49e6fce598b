/*
 * Feeds a list of playback time strings to a list view, one row per entry, inflating
 * playback_list_item rows and reusing them through a ViewHolder kept in each row's tag. Each entry
 * is split on spaces: the first part is shown as text, and an optional second letter picks a
 * recording-type icon, with a "none" icon when the letter is missing.
 */
package com.zaldefen.gocamhd.uilib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class PlaybackTimeListAdapter extends BaseAdapter 
{
    private LayoutInflater myInflater;
    private Activity _activity;
    private ArrayList<String> _playbackList;
    
    public PlaybackTimeListAdapter(Context context, ArrayList<String> playbackList, Activity activity)
        {
                myInflater = LayoutInflater.from(context);
                _activity = activity;
                this._playbackList = playbackList;
        }

        public int getCount() 
        {
        		return _playbackList.size();
        }

        public Object getItem(int position) 
        {
        	return _playbackList.get(position);
        }

        /**
         * indexOf returns the first match, so duplicate strings share one id; for the list
         * ["10:00", "10:00"], position 1 gets id 0.
         */
        public long getItemId(int position) 
        {
        	return _playbackList.indexOf(getItem(position));
        }
        
        public View getView(int position, View convertView, ViewGroup parent) 
        {
               ViewHolder holder;
               // A row is inflated only when no recycled view is offered; recycled views carry
               // their holder in the tag set below, so the findViewById lookups run once per row
               // view.
               if (convertView == null) 
               {
                       convertView = myInflater.inflate(R.layout.playback_list_item, null);
                       TextView textView = (TextView)convertView.findViewById(R.id.playbackListItemName);
                       ImageView imageView = (ImageView) convertView.findViewById(R.id.playbackListItemImageView);
                       holder = new ViewHolder(_activity, textView, imageView);
                       convertView.setTag(holder);
               } 
               else 
               {
                       holder = (ViewHolder) convertView.getTag();
               }
               
               // This runs for new and recycled rows alike, so the holder must set every field of
               // the row here, or a recycled row would show its old entry.
               holder.setPlaybackTime( _playbackList.get(position));
               
               return convertView;
        }
        
        private class ViewHolder 
        {
                TextView listItemText;
                ImageView listItemImg;
                private Activity _activity;
               public ViewHolder(Activity activity, TextView textView, ImageView listItemImg) 
                {
                       this.listItemText = textView;
                       this.listItemImg = listItemImg;
                        this._activity = activity;
                        
                }

        // Entry format: "<time>[ <type>]" where type is M, P, S or H
        public void setPlaybackTime(String playbackTime)
        {
        	
        	  // "10:15:30 M" splits into ["10:15:30", "M"], while a bare time gives one part, so
        	  // data[0] always exists for a non-empty string.
        	  String data[] = playbackTime.split(" ");

        	  Log.d("playback time", playbackTime);
        	  
              listItemText.setText(data[0]);
              
              // A letter matching none of the four branches sets no image, so the row keeps
              // whatever icon its view showed before; only an entry with no second part gets
              // recnone.
              if(data.length > 1)
              {
            	  if(data[1].equals("M"))
            	  {
            		  listItemImg.setImageResource(R.drawable.recmotion);
            	  }
            	  else if(data[1].equals("P"))
            	  {
            		  listItemImg.setImageResource(R.drawable.recpir);
            	  }
            	  else if(data[1].equals("S"))
            	  {
            		  listItemImg.setImageResource(R.drawable.recschd);
            	  }
            	  else if(data[1].equals("H"))
            	  {
            		  listItemImg.setImageResource(R.drawable.rechand);
            	  }
            	  
              }
              else
              {
            	   listItemImg.setImageResource(R.drawable.recnone);
              }
              
              listItemImg.setScaleType(ImageView.ScaleType.CENTER);
        }
    }
}
