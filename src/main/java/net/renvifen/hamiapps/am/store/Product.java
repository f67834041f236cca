/*
 * Holds one store product's identifier, title, description and price as strings and carries them
 * across processes as a Parcelable. writeToParcel writes the four strings in a fixed order, and
 * CREATOR rebuilds a Product through the private Parcel constructor, which reads them back in that
 * same order.
 */
package net.renvifen.hamiapps.am.store;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One in-app product of a product query: <product><referenceName/><title/><description/><price/></product>.
 */
public class Product
		implements Parcelable {
	
	private String mIdentifier;
	
	private String mTitle;
	
	private String mDescription;
	
	private String mPrice;
	
	public Product(String identifier, String title, String description, String price) {
		mIdentifier = identifier;
		mTitle = title;
		mDescription = description;
		mPrice = price;
	}
	
	/**
	 * Reads the fields in the exact order writeToParcel wrote them; swapping any two reads would
	 * silently exchange their values.
	 */
	private Product(Parcel in) {
		mIdentifier = in.readString();
		mTitle = in.readString();
		mDescription = in.readString();
		mPrice = in.readString();
	}
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mIdentifier);
		out.writeString(mTitle);
		out.writeString(mDescription);
		out.writeString(mPrice);
	}
	
	public static final Parcelable.Creator<Product> CREATOR
			= new Parcelable.Creator<Product>() {
		public Product createFromParcel(Parcel in) {
			return new Product(in);
		}
		
		public Product[] newArray(int size) {
			return new Product[size];
		}
	};
	
	public String getIdentifier() {
		return mIdentifier;
	}
	
}
