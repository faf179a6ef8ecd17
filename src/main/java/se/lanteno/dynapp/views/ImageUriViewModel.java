package se.lanteno.dynapp.views;

import android.net.Uri;

import androidx.lifecycle.u;

public class ImageUriViewModel extends u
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
