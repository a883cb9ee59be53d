/*
 * Builds a category data page of class Data-Category after the default data transform has run:
 * pyID holds the identifier, the name fills both pyCategoryName and pyLabel, and
 * pyParentCategoryID links it to a parent category.
 */
package com.lanritec.platform.newappapi.datamgmt.builder.category;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.platform.newappapi.datamgmt.builder.BaseBuilder;

public class CategoryBuilder extends BaseBuilder<CategoryBuilder> {

  public CategoryBuilder(PegaAPI pegaAPI) {
    super(pegaAPI);
  }

  @Override
  protected String getClassName() {
    return "Data-Category";
  }

  public CategoryBuilder withCategoryID(String categoryID) {
    this.definition.putString("pyID", categoryID);
    return this;
  }

  public CategoryBuilder withName(String name) {
    // Name and label are written together, so a later call replaces both.
    this.definition.putString("pyCategoryName", name);
    this.definition.putString("pyLabel", name);
    return this;
  }

  public CategoryBuilder withParentCategoryID(String id) {
    this.definition.putString("pyParentCategoryID", id);
    return this;
  }

  @Override
  protected void initialize() {
    this.runDefaultDataTransform();
  }

  @Override
  protected CategoryBuilder self() {
    return this;
  }
}
