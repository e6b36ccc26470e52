package ch.solvitra.android.util;

import android.os.Bundle;

import java.io.Serializable;

/**
 * A small utility class that can be used to build bundles in a more readable and
 * convenient fashion.
 */
public class FluentBundleBuilder {
	
	/**
	 * One Bundle per builder; every setter writes into it and returns this for chaining.
	 */
	private Bundle bundle;
	
	/**
	 * Default constructor.
	 */
	public FluentBundleBuilder() {
		this.bundle = new Bundle();
	}

	
	/**
	 * Setters overwrite any existing value under the same key, as the Bundle put methods do.
	 */
	public FluentBundleBuilder setSerializable(String key, Serializable value) {
		this.bundle.putSerializable(key, value);
		return this;
	}
	
	public FluentBundleBuilder setString(String key, String value) {
		this.bundle.putString(key, value);
		return this;
	}

	public FluentBundleBuilder setBoolean(String key, boolean value) {
		this.bundle.putBoolean(key, value);
		return this;
	}

	public FluentBundleBuilder setInt(String key, int value) {
		this.bundle.putInt(key, value);
		return this;
	}
	
	public FluentBundleBuilder setLong(String key, long value) {
		this.bundle.putLong(key, value);
		return this;
	}
	
	public FluentBundleBuilder setFloat(String key, float value) {
		this.bundle.putFloat(key, value);
		return this;
	}
	
	public FluentBundleBuilder setDouble(String key, double value) {
		this.bundle.putDouble(key, value);
		return this;
	}
	
	public FluentBundleBuilder setBundle(String key, Bundle value) {
		this.bundle.putBundle(key, value);
		return this;
	}
	
	/**
	 * Get the bundle that was built with this builder. Usually this should be
	 * the final call after all parameters have been set.
	 * All parameters that have been set with this builder are reflected in the returned
	 * bundle instance. However, care should be taken not to add parameters to the
	 * returned bundle instance without using this builder any more after that.
	 */
	public Bundle bundle() {
		// Returns the live instance, not a copy, so later setter calls on this builder still
		// change a bundle already handed out.
		return this.bundle;
	}
	
}
