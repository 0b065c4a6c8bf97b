/*
 * Builds the grid of selectable effects from the app's assets and remembers the chosen one in the
 * default shared preferences under "effect". The constructor scans the asset root once, maps each
 * name returned by Ncdr.decryptName to at most one effect entry, and fills three parallel lists:
 * key, icon and label. These lists must stay the same length, because getView indexes all three by
 * position. getView builds or refills each cell and highlights the one whose key matches the
 * stored preference, while onItemClick repaints every cell built so far and writes the new key.
 * getHeight estimates the grid height from the item and column counts.
 */
package com.brivemex.appleslivewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CellsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{
    /**
     * Used to build every view and to read resources, assets and preferences.
     */
    private Context context;
    /**
     * Keys written to the "effect" preference on click; index 0 always holds "none", and texts and
     * icons hold the label and drawable for the same index.
     */
    private List<String> names;
    private List<String> texts;
    private List<Integer> icons;

    private SharedPreferences prefs;

    /**
     * Every cell layout created in getView, in creation order; recycled cells are not added again,
     * so onItemClick can repaint each cell it has built.
     */
    private List<View> views;

    /**
     * Screen density, used to turn dp sizes into pixels.
     */
    private float sizeRatio;

    private int imageWidth;
    private int padding;

    private int columns;

    public CellsAdapter( Context context, int columns )
    {
        this.context = context;
        this.names = new ArrayList<String>();
        this.texts = new ArrayList<String>();
        this.icons = new ArrayList<Integer>();

        this.views = new ArrayList<View>();
        this.columns = columns;

        sizeRatio = context.getResources().getDisplayMetrics().density;

        // 70 dp in pixels, rounded by adding 0.5 before truncating; at density 1.5, 70 * 1.5 + 0.5
        // = 105.5 becomes 105.
        imageWidth = (int)( 70 * sizeRatio + 0.5f );

        // 5 dp in pixels; density 1.5 gives 5 * 1.5 + 0.5 = 8.
        padding = (int)( 5 * sizeRatio + 0.5f );

        String assets[] = null;
        try
        {
            assets = context.getAssets().list( "" );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }

        // each effect is listed once, for the first matching asset
        boolean listed[] =
        {
            false, false, false, false, false, false, false, false, false, false, false, false, false, false, false
        };

        // "none" is added before the scan, so it always sits at position 0 and matches the default
        // used when no effect is stored.
        names.add( "none" );
        icons.add( R.drawable.effects_none );
        texts.add( context.getResources().getString( R.string.none ) );

        // The branches are tried in order, and each asset adds at most one entry. A name holding
        // both "overlay_" and "_rain" lists the overlay; only after the overlay is listed can a
        // later such asset reach the rain branch. The glass, bullet hole and web effects also need
        // "_vert" in the name.
        for ( String asset : assets )
        {
            String name = Ncdr.decryptName( asset );
            if ( name.contains( "drops_on_glass" ) && name.contains( "_vert" ) && ! listed[ 0 ] )
            {
                listed[ 0 ] = true;
                names.add( "drops_on_glass" );
                icons.add( R.drawable.effects_drops_on_glass );
                texts.add( context.getResources().getString( R.string.dropsonGlass ) );
            }
            else if ( name.contains( "misted_glass" ) && name.contains( "_vert" ) && ! listed[ 1 ] )
            {
                listed[ 1 ] = true;
                names.add( "misted_glass" );
                icons.add( R.drawable.effects_misted_glass );
                texts.add( context.getResources().getString( R.string.mistedGlass ) );
            }
            else if ( name.contains( "frozen_glass" ) && name.contains( "_vert" ) && ! listed[ 2 ] )
            {
                listed[ 2 ] = true;
                names.add( "frozen_glass" );
                icons.add( R.drawable.effects_frozen_glass );
                texts.add( context.getResources().getString( R.string.frozenGlass ) );
            }
            else if ( name.contains( "crash_glass" ) && name.contains( "_vert" ) && ! listed[ 3 ] )
            {
                listed[ 3 ] = true;
                names.add( "crash_glass" );
                icons.add( R.drawable.effects_crash_glass );
                texts.add( context.getResources().getString( R.string.crashGlass ) );
            }
            else if ( name.contains( "bullet_holes" ) && name.contains( "_vert" ) && ! listed[ 4 ] )
            {
                listed[ 4 ] = true;
                names.add( "bullet_holes" );
                icons.add( R.drawable.effects_bullet_holes );
                texts.add( context.getResources().getString( R.string.bulletHoles ) );
            }
            else if ( name.contains( "overlay_" ) && ! listed[ 5 ] )
            {
                listed[5] = true;
                names.add( "overlay_enabled" );
                icons.add( R.drawable.overlay );
                texts.add( context.getResources().getString( R.string.overlay_enabled ) );
            }
            else if ( name.contains( "_rain" ) && ! listed[ 6 ] )
            {
                listed[6] = true;
                names.add( "rain_enabled" );
                icons.add( R.drawable.effects_rain );
                texts.add( context.getResources().getString( R.string.rain_enabled ) );
            }
            else if ( name.contains( "_snowfall" ) && ! listed[ 7 ] )
            {
                listed[7] = true;
                names.add( "snowfall_enabled" );
                icons.add( R.drawable.effects_snowfall );
                texts.add( context.getResources().getString( R.string.snowfall_enabled ) );
            }
            else if ( name.contains( "spark_" ) && ! listed[ 8 ] )
            {
                listed[8] = true;
                names.add( "sparks_enabled" );
                icons.add( R.drawable.effects_sparks );
                texts.add( context.getResources().getString( R.string.sparks_enabled ) );
            }
            else if ( name.contains( "firework_" ) && ! listed[ 9 ] )
            {
                listed[9] = true;
                names.add( "fireworks_enabled" );
                icons.add( R.drawable.effects_firework );
                texts.add( context.getResources().getString( R.string.fireworks_enabled ) );
            }
            else if ( name.contains( "stamp_" ) && ! listed[ 10 ] )
            {
                listed[10] = true;
                names.add( "stamps_enabled" );
                icons.add( R.drawable.effects_bullet_holes );
                texts.add( context.getResources().getString( R.string.stamps_enabled ) );
            }
            else if ( name.contains( "fog_" ) && ! listed[ 11 ] )
            {
                listed[11] = true;
                names.add( "fog_enabled" );
                icons.add( R.drawable.effects_fog );
                texts.add( context.getResources().getString( R.string.fog_enabled ) );
            }
            else if ( name.contains( "web_" ) && name.contains( "_vert" ) && ! listed[ 12 ] )
            {
                listed[12] = true;
                names.add( "web_enabled" );
                icons.add( R.drawable.effects_web );
                texts.add( context.getResources().getString( R.string.web_enabled ) );
            }
            else if ( ( name.contains( "_scatter" ) || name.contains( "_random" ) ) && ! listed[ 13 ] )
            {
                listed[ 13 ] = true;
                names.add( "random_enabled" );
                icons.add( R.drawable.effects_scatter );
                texts.add( context.getResources().getString( R.string.Scatter ) );
            }
        }

        // Shared by getView for reading the highlight and by onItemClick for writing it.
        prefs = PreferenceManager.getDefaultSharedPreferences( context );
    }

    @Override
    public int getCount()
    {
        return names.size();
    }

    @Override
    public Object getItem( int position )
    {
        return names.get( position );
    }

    @Override
    public long getItemId( int position )
    {
        // Every item reports id 0, so callers go by position instead.
        return 0;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        LinearLayout layout;
        LinearLayout frame;

        ImageView imageView;
        TextView textView;

        // Only a fresh cell has its structure built and is recorded in views. A recycled cell
        // keeps its layout, frame, image and text nesting and only has its content swapped, which
        // the casts in the else branch rely on.
        if ( convertView == null )
        {
            layout = new LinearLayout( context );
            layout.setLayoutParams( new AbsListView.LayoutParams( AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT ) );
            layout.setOrientation( LinearLayout.VERTICAL );
            layout.setGravity( Gravity.TOP | Gravity.CENTER_HORIZONTAL );
            layout.setPadding( padding, padding, padding, padding );

            frame = new LinearLayout( context );
            frame.setLayoutParams( new AbsListView.LayoutParams( AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT ) );
            frame.setOrientation( LinearLayout.VERTICAL );
            frame.setGravity( Gravity.TOP | Gravity.CENTER_HORIZONTAL );
            frame.setBackgroundColor( Color.BLACK );
            frame.setPadding( 0, padding, 0, padding );

            layout.addView( frame );

            imageView = new ImageView( context );
            imageView.setLayoutParams( new AbsListView.LayoutParams( imageWidth, imageWidth ) );
            imageView.setScaleType( ImageView.ScaleType.FIT_CENTER );
            imageView.setImageResource( icons.get( position ) );
            imageView.setBackgroundColor( Color.BLACK );

            textView = new TextView( context );
            textView.setGravity( Gravity.CENTER_HORIZONTAL );
            textView.setTextColor( Color.WHITE );
            textView.setText( texts.get( position ) );

            frame.addView( imageView );
            frame.addView( textView );

            views.add( layout );
        }
        else
        {
            layout = (LinearLayout)convertView;
            frame = (LinearLayout)layout.getChildAt( 0 );
            ( (ImageView)frame.getChildAt( 0 ) ).setImageResource( icons.get( position ) );
            ( (TextView)frame.getChildAt( 1 ) ).setText( texts.get( position ) );
        }

        // The highlight follows the stored key and falls back to "none", so the none cell is
        // yellow until something else is chosen.
        if ( names.get( position ).equals( prefs.getString( "effect", "none" ) ) )
        {
            layout.setBackgroundColor( Color.YELLOW );
        }
        else
        {
            layout.setBackgroundColor( Color.TRANSPARENT );
        }

        return layout;
    }

    @Override
    public void onItemClick( AdapterView< ? > parent, View view, int position, long id )
    {
        // Compares by identity against the tracked layouts; the clicked view is the layout that
        // getView returned for that cell.
        for ( int index = 0; index < views.size(); index ++ )
        {
            if ( views.get( index ) == view )
            {
                views.get( index ).setBackgroundColor( Color.YELLOW );
                views.get( index ).refreshDrawableState();
            }
            else
            {
                views.get( index ).setBackgroundColor( Color.TRANSPARENT );
                views.get( index ).refreshDrawableState();
            }
        }

        // The clicked key from names, which is what getView later compares against the preference.
        String name = ( String ) getItem( position );

        SharedPreferences.Editor editor = prefs.edit();
        // The key is removed and committed before the new value is put and committed, so both
        // writes finish synchronously before the method returns, and the stored value ends up as
        // the clicked key.
        editor.remove( "effect" );
        editor.commit();
        editor.putString( "effect", name );
        editor.commit();
    }

    public int getHeight()
    {
        // The row count is the item count divided by columns, rounded up, and each row counts the
        // image height plus eight paddings. At density 2 (image 140, padding 10), 15 items in 3
        // columns give 5 * (140 + 80) = 1100 pixels.
        return ( int )Math.ceil( names.size() / (float)columns ) * ( imageWidth + padding * 2 * 4 );
    }
}
