/*
 * Lists the image assets whose name, after Ncdr.decryptName, starts with a given prefix, and lets
 * the user pick one, storing it in the default shared preferences with that prefix as the key. The
 * constructor sorts the decoded names and filters them. getView loads each image through Ncdr,
 * crops its first frame and scales it to a square thumbnail, highlighting the stored choice.
 * onItemClick repaints the cells built so far and saves the clicked name without its extension.
 */
package com.brivemex.appleslivewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ClockIconsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{
    private Context context;

    /**
     * Acts both as the name prefix that selects entries and as the preference key for the choice.
     */
    private String asset;
    private List<String> names;

    private SharedPreferences prefs;
    private List<View> views;

    private int padding = 0;
    private int columns = 1;

    /**
     * Thumbnail side: 106 dp in pixels, rounded the same way as padding.
     */
    int imageWidth;

    public ClockIconsAdapter( Context context, String asset, int columns )
    {
        this.context = context;
        this.asset = asset;
        this.names = new ArrayList<String>();
        this.views = new ArrayList<View>();

        this.columns = columns;

        String assets[] = null;
        try
        {
            assets = context.getAssets().list( "" );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }

        // sort by decrypted name, keeping the encrypted names in the same order

        String[] decryptedNames = new String[ assets.length ];

        for ( int index = 0; index < assets.length; index ++ )
        {
            decryptedNames[ index ] = Ncdr.decryptName( assets[ index ] );
        }

        // An exchange sort on trimmed names: each later name that is smaller than the one at
        // index1 is swapped in, so index1 ends up holding the smallest remaining name.
        for ( int index1 = 0; index1 < decryptedNames.length; index1 ++ )
        {
            for ( int index2 = index1 + 1; index2 < decryptedNames.length; index2 ++ )
            {
                if ( ( decryptedNames[ index2 ].trim().compareTo( decryptedNames[ index1 ].trim() ) ) < 0 )
                {
                    String name = decryptedNames[ index1 ];
                    decryptedNames[ index1 ] = decryptedNames[ index2 ];
                    decryptedNames[ index2 ] = name;

                    name = assets[ index1 ];
                    assets[ index1 ] = assets[ index2 ];
                    assets[ index2 ] = name;
                }
            }
        }

        // Filtering after the sort keeps names in ascending order, and the prefix match is
        // case-sensitive.
        for ( String name : decryptedNames )
        {
            if ( name.startsWith( this.asset ) )
            {
                names.add( name );
            }
        }

        padding = ( int )( 5 * this.context.getResources().getDisplayMetrics().density + 0.5f );

        prefs = PreferenceManager.getDefaultSharedPreferences( this.context );

        imageWidth = ( int )( 106 * this.context.getResources().getDisplayMetrics().density + 0.5f );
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
       return 0;
    }

    public String getItemName( int position )
    {
        // Position 0 is reported as "none" whatever name sits there, and getItemPosition maps
        // "none" back to 0; a name that is not in the list gives -1 from indexOf.
        if ( position == 0 )
        {
            return "none";
        }
        return names.get( position );
    }

    public int getItemPosition( String item )
    {
        if ( item.equals( "none" ) )
        {
            return 0;
        }
        return names.indexOf( item );
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        ImageView imageView;

        if ( convertView == null )
        {
            imageView = new ImageView( context );
            imageView.setLayoutParams( new AbsListView.LayoutParams( AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT ) );
            imageView.setScaleType( ImageView.ScaleType.CENTER_CROP );
            imageView.setPadding( padding, padding * 2, padding, padding * 2 );

            views.add( imageView );
        }
        else
        {
            imageView = ( ImageView )convertView;
        }

        byte bytes[] = null;
        try
        {
            // The asset is opened by passing the listed name back through Ncdr.encryptName, and
            // Ncdr.decodeFile turns the stream into the image bytes decoded below.
            bytes = Ncdr.decodeFile( context.getAssets().open( Ncdr.encryptName( names.get( position ) ) ) );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating a bitmap; these set
        // the crop size.
        options.inJustDecodeBounds = true;

        // the frame count is encoded in the name as e.g. "4fr"
        int count = 1;
        // For a name with a unit such as "4fr", splitting that unit on lowercase letters leaves
        // "4", so count becomes 4. A unit like "4fr.png" ends in "png" and is not matched, so
        // count stays 1.
        String units[] = names.get( position ).split( "_" );
        for ( String unit : units )
        {
            if ( unit.endsWith( "fr" ) )
            {
                count = Integer.valueOf( unit.split( "[a-z]" )[ 0 ] );
                break;
            }
        }

        ByteArrayInputStream stream = new ByteArrayInputStream( bytes );
        BitmapFactory.decodeStream( stream, null, options );

        Bitmap bitmap = BitmapFactory.decodeByteArray( bytes, 0, bytes.length );
        // Keeps the leftmost frame: a strip 424 pixels wide with count 4 is cut to 106 pixels at
        // full height, then scaled to an imageWidth square.
        bitmap = Bitmap.createBitmap( bitmap, 0, 0, options.outWidth / count, options.outHeight );

        bitmap = Bitmap.createScaledBitmap( bitmap, imageWidth, imageWidth, false );

        imageView.setImageBitmap( bitmap );

        imageView.setPadding( padding, padding * 2, padding, padding * 2 );

        // The stored value is the name up to its first dot. When nothing is stored, the default is
        // the prefix plus "1", so that entry is highlighted.
        String icon = names.get( position ).substring( 0, names.get( position ).indexOf( "." ) );

        if ( prefs.getString( asset, asset + "1" ).equals( icon ) )
        {
            imageView.setBackgroundColor( Color.YELLOW );
            imageView.refreshDrawableState();
        }
        else
        {
            imageView.setBackgroundColor( Color.TRANSPARENT );
            imageView.refreshDrawableState();
        }

        return imageView;
    }

    @Override
    public CharSequence[] getAutofillOptions()
    {
        // Supplies no autofill options.
        return null;
    }

    @Override
    public void onItemClick( AdapterView< ? > parent, View view, int position, long id )
    {
        // Only a click on a tracked view writes the preference. The value saved is the name up to
        // its first dot, which matches the comparison in getView.
        for ( int index = 0; index < views.size(); index ++ )
        {
            if ( views.get( index ) == view )
            {
                views.get( index ).setBackgroundColor( Color.YELLOW );
                views.get( index ).refreshDrawableState();

                String icon = names.get( position ).substring( 0, names.get( position ).indexOf( "." ) );

                SharedPreferences.Editor editor = prefs.edit();
                editor.remove( asset );
                editor.commit();
                editor.putString( asset, icon );
                editor.commit();
            }
            else
            {
                views.get( index ).setBackgroundColor( Color.TRANSPARENT );
                views.get( index ).refreshDrawableState();
            }
        }
    }

    public int getHeight()
    {
        // Each row counts the thumbnail side plus four paddings; at density 2 that is 212 + 40 =
        // 252 pixels, so 7 items in 3 columns give 3 rows, or 756 pixels.
        return ( int )Math.ceil( names.size() / (float)columns ) * ( imageWidth + padding * 4 );
    }
}
