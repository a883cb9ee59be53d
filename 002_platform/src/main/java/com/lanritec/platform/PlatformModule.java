package com.lanritec.platform;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.platform.clipboard.adapters.internal.ComplexQueryResolver;
import com.lanritec.platform.clipboard.adapters.internal.LegacyPageAdapter;
import com.lanritec.platform.clipboard.dataproviders.internal.MapProvider;
import com.lanritec.platform.clipboard.factories.internal.PageFactoryImpl;
import com.lanritec.platform.clipboard.factory.PageFactory;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.utils.internal.ClipboardQueryResolver;
import com.lanritec.stubs.engine.EngineThread;

import javax.inject.Singleton;

/**
 * Binds the platform's interfaces to their implementations. The engine thread makes its pages as
 * legacy page adapters over pages of the page factory.
 */
public class PlatformModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(ClipboardQueryResolver.class).to(ComplexQueryResolver.class).in(Singleton.class);
    }

    @Provides
    @Singleton
    PageFactory pageFactory() {
        return new PageFactoryImpl();
    }

    @Provides
    @Singleton
    PRThread engineThread(PageFactory aPageFactory, ClipboardQueryResolver aResolver) {
        return new EngineThread((className, name) -> LegacyPageAdapter.create(
                (PageInternal) aPageFactory.createPage(className, name, new MapProvider()), aPageFactory, null, aResolver));
    }
}
