/*
 * Sets up banner and interstitial ads for MainActivity from ad unit ids and types stored in its
 * settings, falling back to built-in defaults. When the stored refresh date has passed or a stored
 * entry is incomplete, the constructor starts LoadThread. That thread downloads a tab-separated
 * table, writes the chosen row's values back into the same settings keys, and so only affects
 * later constructions. Everything else is static: the public show, hide and load methods post the
 * static Runnables to the UI thread through app, and those read bmd_typ, adView and adView2.
 */
package com.taldelix.taldelix;

import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Bomda{
    static MainActivity app;
    static final String pack_name="free.people.com";
    /**
     * Index 0 is the banner and index 1 the interstitial; -1 means nothing was read, and only the
     * value 1 turns an ad on.
     */
    static int bmd_typ[]={-1,-1};
    static String bmd_id[]={null,null};
    /**
     * Each byte is raised by one in place just before LoadThread starts, and the thread reads the
     * array as the UTF-8 URL.
     */
    static final byte[] ubl={103,115,115,111,57,46,46,
                   121,110,107,115,96,109,44,109,106,
                   45,113,116,46,97,110,108,99,96,45,97,104,109};
    static final String[] def_id={
            "ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_AD_UNIT_ID",
            "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID"};
    static final int[] def_typ={1,1};
    public static AdView adView;
    private static int trans_time;
    public static boolean show_rekl;
    public static int banner_height,banner_width;
    public static RelativeLayout.LayoutParams adParams;
    public static final Calendar calend=new GregorianCalendar();
    public static InterstitialAd adView2;
    /**
     * Caps for LoadThread's table: extra rows overwrite the last row, and extra columns overwrite
     * the last slot.
     */
    final int MAX_LOAD_STRS=50;
    final int MAX_LOAD_PARMS=10;

    
  public Bomda(MainActivity aap, boolean show_rek,DisplayMetrics dm) {

      app=aap;
      show_rekl=show_rek;

      if(!show_rekl) {
          // Without ads the banner size is a fixed share of the screen, which keeps layout code
          // that uses it working.
          banner_height = (int) (0.16f * app.height);
          banner_width = (int) (0.6f * app.width);
          return;
      }

      int tmp_i,end_date;
      boolean create_threads=false;
      // Dates are packed as year*1000+day of year, so day 45 of year Y is Y*1000+45 and plain
      // integer comparison orders them.
      int tek_date=calend.get(Calendar.YEAR) * 1000 + calend.get(Calendar.DAY_OF_YEAR);


      //читаем из настроек данные
      end_date = app.settings.getInt("bomda_date",1969 * 1000 + 1);
      boolean err_read = false;

      if (end_date <= tek_date)  //по умолчанию дата конца загрузки - 1 января 1969г.
          create_threads = true;  //потоки создавать нужно


      for(int i=0;i<=1;i++)
      {
          bmd_id[i]=app.settings.getString("bomda"+String.valueOf(i),null);
          try {
              // Keys bomda0 and bomda1 hold the ids and bomda2 and bomda3 hold the types, as
              // strings; text that does not parse counts as -1.
              bmd_typ[i]=Integer.parseInt(app.settings.getString("bomda"+String.valueOf(i+2),"-1"));
          } catch(NumberFormatException e) {
              bmd_typ[i]=-1;
          }
          // A type that is switched on but has no id means the stored data is incomplete, so it is
          // reloaded and no ads are built this session.
          if((bmd_id[i]==null)&&(bmd_typ[i]>0))
          {
              create_threads=true;
              err_read=true;
          }
      }

      //если нужно создавать потоки
        if (create_threads) {
            for (tmp_i = 0; tmp_i < ubl.length; tmp_i++)
                ubl[tmp_i]++;

            LoadThread lt= new LoadThread();
            lt.start();
        }

        if(!err_read) {
            for (tmp_i = 0; tmp_i < bmd_id.length; tmp_i++) {
                if (bmd_id[tmp_i] == null)
                    bmd_id[tmp_i] = def_id[tmp_i];
                if (bmd_typ[tmp_i] == -1)
                    bmd_typ[tmp_i] = def_typ[tmp_i];
            }


            // Screen width in dp picks the banner size; for example, 1080 px at density 2.625
            // gives about 411 dp, so BANNER (320x50 dp) is used, and the view becomes 840x131 px.
            float w_dpi = app.width / dm.density;
            //баннерная реклама

            if (bmd_typ[0] == 1) {
                AdSize akt_banner = null;

                if (w_dpi < 800) akt_banner = AdSize.BANNER;
                if ((w_dpi >= 800) && (w_dpi <= 1200)) akt_banner = AdSize.FULL_BANNER;
                if (w_dpi > 1200) akt_banner = AdSize.LEADERBOARD;

                banner_height = (int) (akt_banner.getHeight() * dm.density);
                banner_width = (int) (akt_banner.getWidth() * dm.density);

                adView = new AdView(app);
                adView.setAdUnitId(bmd_id[0]);

                adView.setAdSize(akt_banner);

                // The banner starts hidden and paused, and run_show_rekl resumes it and makes it
                // visible.
                adView.setVisibility(View.GONE);

                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                adView.loadAd(adRequest);
                adView.pause();
                adParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            }

            if (bmd_typ[1] == 1) {

                adView2 = new InterstitialAd(app);
                adView2.setAdUnitId(bmd_id[1]);

                // Closing an interstitial requests the next one at once. The first load must come
                // from loadFullScreen, otherwise run_show_rekl2 finds nothing loaded.
                adView2.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        app.hide_action_bar();
                        loadFullScreen();
                    }
                });

            }

        }
  }

  
  public void onPause() {
	  
	    switch(bmd_typ[0])
	    {
	    	// Only a banner of type 1 exists, so other types need no lifecycle calls.
	    	case 1: if(adView!=null) adView.pause(); break;
	    }
  }

  public void onResume() {
	  
	    switch(bmd_typ[0])
	    {
	    	case 1: if(adView!=null) adView.resume(); break;
	    }
  }

  public void onDestroy() {
	  
	    switch(bmd_typ[0])
	    {
	    	case 1: if(adView!=null) adView.destroy(); break;
	    }
  }

  public void showBanner()
  		{
          if(!show_rekl) return;
          app.runOnUiThread(run_show_rekl);
  		}

    ///////
    public static Runnable run_show_rekl= new Runnable() {
              @Override
              public void run() {
                  if(bmd_typ[0]==1){
                      if(adView!=null){
                          adView.resume();
                          adView.setVisibility(View.VISIBLE);
                      }
                  }
              }
           };

    public static Runnable run_show_rekl2= new Runnable() {
               @Override
               public void run() {
                   if(bmd_typ[1]==1)
                        if(adView2!=null)
                            if(adView2.isLoaded()) adView2.show();
               }
    };

    public static Runnable run_load_rekl2= new Runnable() {
        @Override
        public void run() {
            if(bmd_typ[1]==1)
                if(adView2!=null)
                    if(!adView2.isLoaded()){
                        AdRequest adRequest = new AdRequest.Builder()
                                .build();
                        adView2.loadAd(adRequest);
                    }
        }
    };

    public static Runnable run_hide_rekl= new Runnable() {
               @Override
               public void run() {
                   if(bmd_typ[0]==1)
                        if(adView!=null){
                            adView.setVisibility(View.GONE);
                            adView.pause();
                        }
             }
    };

    /**
     * Start and end alpha are both 0.5, so the banner stays half transparent for trans_time
     * milliseconds.
     */
    public static final AlphaAnimation trans_animation=new AlphaAnimation(0.5f,0.5f);

    public static Runnable run_trans= new Runnable() {
        @Override
        public void run() {
            if(bmd_typ[0]==1) {
                if (adView != null) {
                    trans_animation.setDuration(trans_time);
                    adView.startAnimation(trans_animation);
                }
            }
        }
    };


    public void hideBanner()
    {
        if(!show_rekl) return;
        app.runOnUiThread(run_hide_rekl);
    }

    public void showFullScreen()
    {
        if(!show_rekl) return;
        app.runOnUiThread(run_show_rekl2);
    }

    public void loadFullScreen()
    {
        if(!show_rekl) return;
        app.runOnUiThread(run_load_rekl2);
    }

    class LoadThread extends Thread{

        /**
         * tabs[row][col] holds the position of the separator before a field, so the field starts
         * one past it and ends before the next one. For example, a row starting at -1 with a tab
         * at 3 gives start 0 and length 3. Positions that are out of range give an empty string.
         */
        public String getParam(char[] dat,int[][] tabs,int col_str,int col)
        {
            int b=tabs[col_str][col]+1;
            int len=tabs[col_str][col+1]-tabs[col_str][col]-1;

            if(b<0) return "";
            if(len<0) return "";
            if(b>=10000) return "";
            if(len>1000) return "";

            return String.valueOf(dat,b,len).trim();
        }

        @Override
        public void run() {
            try
            {
                int col_str = 0;
                int[][] tabs=new int[MAX_LOAD_STRS][MAX_LOAD_PARMS]; //максимум 50 строк и 10 столбцов в таблице
                int[] col_tabs=new int[MAX_LOAD_STRS];
                char[] dat=new char[10000];

                InputStream dataStream = new URL(new String(ubl, "UTF-8")).openConnection().getInputStream();
                InputStreamReader isr=new InputStreamReader(dataStream,"UTF-8");

                int tab_dat,b=0,i;

                tabs[0][0]=-1;
                col_tabs[0]=1;

                while((tab_dat=isr.read())!=-1)
                {
                    // Each char is XORed with 29 before it is stored or compared, so 9 and 13 are
                    // tested on the decoded value.
                    tab_dat^=29;

                    if(tab_dat==9)
                    {
                       tabs[col_str][col_tabs[col_str]]=b;
                       if(col_tabs[col_str]<tabs[col_str].length-1) col_tabs[col_str]++;
                    }

                    // A 13 closes the row and sets the next row's marker to b+1, so the next row's
                    // first field begins two chars after the 13, which skips the char that follows
                    // it.
                    if(tab_dat==13)
                    {
                        tabs[col_str][col_tabs[col_str]]=b;
                        col_tabs[col_str]++;
                        if(col_str<tabs.length-1) col_str++;

                        tabs[col_str][0]=b+1;
                        col_tabs[col_str]=1;
                    }

                    // Separators stay in dat. More than 10000 chars overflow dat, and the
                    // exception is caught below, so nothing is saved.
                    dat[b]=(char)tab_dat;
                    b++;
                }
                isr.close();

                if(b==0) return;

                // The last row is closed at b+1, which makes its last field run to the end of the
                // data; trim drops the unfilled char that this includes.
                tabs[col_str][col_tabs[col_str]]=b+1;
                col_tabs[col_str]++;

                col_str++;

                int parm_i=0;
                String sdat;
                String[] sParm=new String[8];
                int bomda_date=11;

                for(i=0;i<col_str;i++) {
                    if(col_tabs[i]>1) { //как минимум 2 значения
                        sdat=getParam(dat,tabs,i,0);

                        // The first row whose first field equals pack_name is used; if none
                        // matches, the last row is used. Field 1 is a day count, and a value that
                        // is not a number throws, so nothing is saved.
                        if((pack_name.equals(sdat))||(i==col_str-1)) {
                            bomda_date = Integer.valueOf(getParam(dat, tabs, i, 1));

                            // A row has col_tabs[i]-1 fields, and fields 2 onward become bomda0,
                            // bomda1 and so on in order. For example, name, 7, id0, id1, 1, 1
                            // stores two ids and then two types. More than 8 fields overflow
                            // sParm.
                            for(int j=2;j<(col_tabs[i]-1);j++){
                                sdat = getParam(dat, tabs, i, j);
                                sParm[parm_i++] = sdat;
                            }

                            break;
                        }
                    }
                }

                Calendar end_calend=(Calendar)calend.clone(); //calend stays as it is for the main thread
                // The next refresh is due that many days from now, or 11 days if no row qualified.
                end_calend.add(Calendar.DAY_OF_MONTH,bomda_date);
                int bomda_end_date = end_calend.get(Calendar.YEAR) * 1000 + end_calend.get(Calendar.DAY_OF_YEAR);

               SharedPreferences.Editor se=app.settings.edit();

                for(int j=0;j<parm_i;j++){
                    se.putString("bomda"+String.valueOf(j),sParm[j]);
                }

                se.putInt("bomda_date",bomda_end_date);
                // commit writes synchronously, and the new values only take effect when Bomda is
                // next constructed.
                se.commit();

            } catch(IOException e) {
                e.printStackTrace();
            } catch(Exception e) {
                e.printStackTrace();
            }

        }
    }

}
