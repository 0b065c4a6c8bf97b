/*
 * Builds the settings screen, where every control takes its starting state from the default shared
 * preferences and writes each change straight back under its own key. Three grids are filled from
 * adapters that also handle their taps, while spinners, check boxes and seek bars are wired
 * through the bind helpers. The asset list is read once, and its names are passed through
 * Ncdr.decryptName and sorted. From that list come the touch-sound choices and one check box plus
 * seek bar for each sprite.
 */
package com.brivemex.appleslivewallpaper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsActivity extends Activity
{
    /**
     * Shared by all three grids, where it is passed to each adapter and also set on the grid in
     * bindGrid.
     */
    private static final int COLUMNS = 3;

    /**
     * Upper end of every sprite seek bar; the per-sprite defaults of 100, 80 and 7 lie within it.
     */
    private static final int MAX_SPRITES = 200;

    private SharedPreferences prefs;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.settings_activity_layout );

        // Must be set before any bind call, since each helper reads and writes through it.
        prefs = PreferenceManager.getDefaultSharedPreferences( this );

        CellsAdapter cellsAdapter = new CellsAdapter( this, COLUMNS );
        // The adapter is passed twice because it also serves as the grid's click listener; its
        // getHeight gives the fixed grid height.
        bindGrid( findViewById( R.id.effectsGrid ), cellsAdapter, cellsAdapter, cellsAdapter.getHeight() );

        ClockIconsAdapter objectsAdapter = new ClockIconsAdapter( this, "object", COLUMNS );
        bindGrid( findViewById( R.id.objectsGrid ), objectsAdapter, objectsAdapter, objectsAdapter.getHeight() );

        ClockIconsAdapter layersAdapter = new ClockIconsAdapter( this, "layer", COLUMNS );
        bindGrid( findViewById( R.id.layersGrid ), layersAdapter, layersAdapter, layersAdapter.getHeight() );

        String periods[] = getResources().getStringArray( R.array.periods );
        // The period array is both the display labels and the stored values, so the saved string
        // is the label itself, with "10" as the default.
        bindSpinner( findViewById( R.id.periodSpinner ), "period", "10", periods, periods );

        bindCheckBox( findViewById( R.id.volumeLevelEnabled ), "volumeLevelEnabled" );
        bindSeekBar( findViewById( R.id.volumeLevel ), "volumeLevel", 50 );

        // names in the order that Resources reads them
        String assets[] = null;
        try
        {
            assets = getAssets().list( "" );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
        String names[] = new String[ assets.length ];
        for ( int index = 0; index < assets.length; index ++ )
        {
            names[ index ] = Ncdr.decryptName( assets[ index ] );
        }
        // Sorting fixes the order of sounds and sprites in the lists, and so fixes the index
        // stored for each sound.
        Arrays.sort( names );

        // the touch sound: "-1" for a random one, else the index of a short sound
        List<String> sounds = new ArrayList<String>();
        List<String> soundValues = new ArrayList<String>();
        sounds.add( getString( R.string.random ) );
        soundValues.add( "-1" );

        LinearLayout spritesList = findViewById( R.id.spritesList );

        for ( String name : names )
        {
            // Names containing _long are kept out of the touch-sound list.
            if ( name.startsWith( "sound_" ) && ! name.contains( "_long" ) )
            {
                // The value is the sound's index among short sounds only, because sounds already
                // holds the random entry. With sorted sound_a and sound_b, the lists become
                // [random, sound_a, sound_b] and ["-1", "0", "1"].
                soundValues.add( String.valueOf( sounds.size() - 1 ) );
                sounds.add( name );
            }
            else if ( name.startsWith( "sprite_" ) && name.contains( "_tr_" ) )
            {
                CheckBox checkBox = new CheckBox( this );
                checkBox.setText( name );
                spritesList.addView( checkBox );
                // Each sprite uses two keys: its name plus Enabled for the check box, and the bare
                // name for the count.
                bindCheckBox( checkBox, name + "Enabled" );

                SeekBar seekBar = new SeekBar( this );
                seekBar.setMax( MAX_SPRITES );
                spritesList.addView( seekBar );
                // Default count by sprite kind: 100 for rain or snowfall, 80 for random, and 7 for
                // the rest.
                if ( name.contains( "_rain" ) || name.contains( "_snowfall" ) )
                {
                    bindSeekBar( seekBar, name, 100 );
                }
                else if ( name.contains( "_random" ) )
                {
                    bindSeekBar( seekBar, name, 80 );
                }
                else
                {
                    bindSeekBar( seekBar, name, 7 );
                }
            }
        }

        // Bound only after the loop, once every short sound has been added to both lists.
        bindSpinner( findViewById( R.id.soundsSpinner ), "sounds", "-1",
                sounds.toArray( new String[ 0 ] ), soundValues.toArray( new String[ 0 ] ) );
    }

    private void bindGrid( GridView grid, BaseAdapter adapter, AdapterView.OnItemClickListener listener, int height )
    {
        // An empty adapter hides the grid and returns early, so no columns, height or listener are
        // applied.
        if ( adapter.getCount() == 0 )
        {
            grid.setVisibility( View.GONE );
            return;
        }
        grid.setNumColumns( COLUMNS );
        // Needs the grid to already have layout params, as views found in the inflated layout do.
        grid.getLayoutParams().height = height;
        grid.setAdapter( adapter );
        grid.setOnItemClickListener( listener );
    }

    private void bindSpinner( Spinner spinner, final String key, String defaultValue, String entries[], final String values[] )
    {
        spinner.setAdapter( new ArrayAdapter<String>( this, android.R.layout.simple_spinner_dropdown_item, entries ) );
        // indexOf gives -1 when the stored value is not among values, and Math.max turns that into
        // the first entry.
        spinner.setSelection( Math.max( 0, Arrays.asList( values ).indexOf( prefs.getString( key, defaultValue ) ) ) );
        spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected( AdapterView< ? > parent, View view, int position, long id )
            {
                // entries and values are indexed in parallel, so the position of the chosen label
                // picks its stored value.
                prefs.edit().putString( key, values[ position ] ).apply();
            }

            @Override
            public void onNothingSelected( AdapterView< ? > parent )
            {
            }
        } );
    }

    private void bindCheckBox( CheckBox checkBox, final String key )
    {
        // An unset key counts as checked. The listener is attached only after this restore, so
        // restoring writes nothing back.
        checkBox.setChecked( prefs.getBoolean( key, true ) );
        checkBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged( CompoundButton button, boolean checked )
            {
                prefs.edit().putBoolean( key, checked ).apply();
            }
        } );
    }

    private void bindSeekBar( SeekBar seekBar, final String key, int defaultValue )
    {
        // The listener is attached only after the restore, so setting the saved progress here
        // writes nothing back.
        seekBar.setProgress( prefs.getInt( key, defaultValue ) );
        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged( SeekBar bar, int progress, boolean fromUser )
            {
                // Stores on every change, including each step while dragging and changes made in
                // code, not only when tracking stops.
                prefs.edit().putInt( key, progress ).apply();
            }

            @Override
            public void onStartTrackingTouch( SeekBar bar )
            {
            }

            @Override
            public void onStopTrackingTouch( SeekBar bar )
            {
            }
        } );
    }
}
