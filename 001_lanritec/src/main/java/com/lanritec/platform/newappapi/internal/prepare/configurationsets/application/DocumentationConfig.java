/*
 * Fills the documentation side of an application. It copies the owning organization, division and
 * unit names from the defaults and stores the given methodology. It copies the guides, supporting
 * metadata and business function lists from the built-on application page. It then seeds the
 * releases from the pxResults list of the D_pzDefaultReleases page. Finally it applies the default
 * guides model, unless the built-on product is PegaRULES.
 */
package com.lanritec.platform.newappapi.internal.prepare.configurationsets.application;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

import java.util.UUID;
import java.util.stream.IntStream;

public class DocumentationConfig extends ConfigurationSet
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    
    private final ClipboardPage builtOnAppPg;
    private final String projectMethodology;
    
    public DocumentationConfig(final PrepareObject object, final ClipboardPage builtOnAppPg, final String projectMethodology)
    {
        super(object);
        this.builtOnAppPg = builtOnAppPg;
        this.projectMethodology = projectMethodology;
    }
    
    @Override
    public void setValuesForConfiguration()
    {
        this.objectPage.putString(".pyOwningOrganization", this.defaults.getOrganizationName());
        this.objectPage.putString(".pyOwningDivision", this.defaults.getDivisionName());
        this.objectPage.putString(".pyOwningUnit", this.defaults.getUnitName());

        this.objectPage.putString("pyProjectMethodology", this.projectMethodology);
        this.objectPage.getProperty(".pyGuides").setValue(this.builtOnAppPg.getProperty(".pyGuides"));

        this.objectPage.getProperty(".pySupportingMetaData").setValue(this.builtOnAppPg.getProperty(".pySupportingMetaData"));
        this.objectPage.getProperty(".pyBusinessFunctionList").setValue(this.builtOnAppPg.getProperty(".pyBusinessFunctionList"));

        // The result of findPage is used without a null check, so a missing data page fails on the
        // next line.
        final ClipboardPage defaultReleases = this.aTools.findPage("D_pzDefaultReleases");
        final ClipboardProperty defaultReleaseResults = defaultReleases.getProperty("pxResults");
        final ClipboardProperty pyReleases = this.objectPage.getProperty(".pyReleases");
        pyReleases.setValue(defaultReleaseResults);
        
        // Give each copied release its own ID
        IntStream.rangeClosed(1, defaultReleaseResults.size()).forEach(i -> {
            pyReleases.getPageValue(i).putString("pyReleaseID", UUID.randomUUID().toString());
        });
        
        // This runs after the guides are copied from the built-on page, so the model is applied to
        // a page that already holds them.
        if (!"PegaRULES".equals(this.builtOnAppPg.getString("pyProductName")))
        {
            this.aTools.applyModel(this.objectPage, new ParameterPage(), "pzDefaultApplicationGuides");   
        }
    }
    
}
