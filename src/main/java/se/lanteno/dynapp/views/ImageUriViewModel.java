/*
 * ViewModel holding one image Uri, null until set, so it outlives configuration changes of its
 * owner.
 */
package se.lanteno.dynapp.views;

import android.net.Uri;

import androidx.lifecycle.ViewModel;

public class ImageUriViewModel extends ViewModel
{
	private Uri uri;
	public Uri getUri()
	{
		return uri;
	}
	public void setUri( Uri uri )
	{
		this.uri = uri;
	}
}
