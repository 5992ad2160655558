/*
 * Map item for the maps-utils clustering library: the constructor builds a fixed LatLng that
 * getPosition returns for grouping, and keeps the title, snippet, icon and car id unchanged for
 * the getters.
 */
package com.rentetro.app;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MyItem implements ClusterItem
{
	private Integer icon;
	private String title, snippet, carID;

	private final LatLng mPosition;

	/**
	 * Takes snippet before title, unlike their field order; both are Strings, so a swap compiles
	 * unnoticed.
	 */
	public MyItem(double lat, double lng, String snippet, String title, Integer icon, String carID)
	{
		mPosition = new LatLng(lat, lng);
		this.icon = icon;
		this.title = title;
		this.snippet = snippet;
		this.carID = carID;
	}

	@Override
	public LatLng getPosition()
	{
		return mPosition;
	}

	public Integer getIcon()
	{
		return icon;
	}

	public String getSnippet()
	{
		return snippet;
	}

	public String getTitle()
	{
		return title;
	}

	public String getCarID()
	{
		return carID;
	}
}
