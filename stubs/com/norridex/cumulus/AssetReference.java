/*
 * Stand-in for the host application's API: a record's reference to its asset.
 */
package com.norridex.cumulus;

public class AssetReference
{
  private final Asset asset;

  AssetReference(Asset asset)
  {
    this.asset = asset;
  }

  public Asset getAsset(boolean forRead)
  {
    return asset;
  }
}
