/*
 * Stand-in for the host application's API: the open catalog a record belongs to.
 */
package com.norridex.cumulus;

public class CatalogCollection
{
  private final Catalog catalog;

  CatalogCollection(Catalog catalog)
  {
    this.catalog = catalog;
  }

  public Catalog getCatalog()
  {
    return catalog;
  }

  public Records getRecords()
  {
    return new Records(catalog);
  }
}
