package com.lanritec.platform;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.exec.internal.declare.infengine.DeclareTriggerStateManager;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.platform.clipboard.adapters.internal.ComplexQueryResolver;
import com.lanritec.platform.clipboard.adapters.internal.LegacyPageAdapter;
import com.lanritec.platform.clipboard.dataproviders.internal.MapProvider;
import com.lanritec.platform.clipboard.factories.internal.PageFactoryImpl;
import com.lanritec.platform.clipboard.factory.PageFactory;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.utils.internal.ClipboardQueryResolver;
import com.lanritec.platform.executionengine.declare.trigger.DeclareTriggerStateManagerImpl;
import com.lanritec.platform.servicediscovery.internal.Member;
import com.lanritec.platform.servicediscovery.internal.transformer.MemberTransformer;
import com.lanritec.platform.servicediscovery.internal.transformer.ServiceDefinitionToMember;
import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.ServiceRegistry;
import com.lanritec.platform.serviceregistry.internal.AdjustingClock;
import com.lanritec.platform.serviceregistry.internal.database.KeyValueStorePersistence;
import com.lanritec.platform.serviceregistry.internal.database.PlatformKeyValueStore;
import com.lanritec.platform.serviceregistry.internal.database.PlatformServiceRegistry;
import com.lanritec.platform.serviceregistry.internal.database.RegistryPersistence;
import com.lanritec.platform.serviceregistry.internal.database.persistence.PlatformKeyValueStorePersistence;
import com.lanritec.platform.serviceregistry.internal.database.persistence.PlatformRegistryPersistence;
import com.lanritec.platform.serviceregistry.internal.database.persistence.PrThreadAwareImplementation;
import com.lanritec.platform.serviceregistry.internal.database.tasks.EphemeralEntryCleaner;
import com.lanritec.platform.serviceregistry.internal.database.tasks.FailedServiceCleaner;
import com.lanritec.platform.serviceregistry.internal.database.tasks.Heartbeat;
import com.lanritec.platform.serviceregistry.internal.database.tasks.HeartbeatExecutor;
import com.lanritec.platform.serviceregistry.internal.database.tasks.TaskExecutor;
import com.lanritec.stubs.engine.EngineDatabase;
import com.lanritec.stubs.engine.EngineThread;
import com.lanritec.stubs.engine.JdbcDataProvider;

import java.time.Clock;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import javax.inject.Singleton;

/**
 * Binds the platform's interfaces to their implementations. The engine thread makes its pages as
 * legacy page adapters over pages of the page factory, and its database is the one of the
 * settings. The service registry keeps its sessions and
 * key-value store in the database that the settings name, whose tables it makes on connecting.
 */
public class PlatformModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(ClipboardQueryResolver.class).to(ComplexQueryResolver.class).in(Singleton.class);

        bind(SystemSettings.class).in(Singleton.class);
        bind(Clock.class).toInstance(Clock.systemUTC());
        bind(AdjustingClock.class).in(Singleton.class);
        bind(PlatformRegistryPersistence.class).in(Singleton.class);
        bind(RegistryPersistence.class).to(PlatformRegistryPersistence.class);
        bind(RegistryPersistence.class).annotatedWith(PrThreadAwareImplementation.class).to(PlatformRegistryPersistence.class);
        bind(PlatformKeyValueStorePersistence.class).in(Singleton.class);
        bind(KeyValueStorePersistence.class).to(PlatformKeyValueStorePersistence.class);
        bind(KeyValueStorePersistence.class).annotatedWith(PrThreadAwareImplementation.class).to(PlatformKeyValueStorePersistence.class);
        bind(KeyValueStore.class).to(PlatformKeyValueStore.class);
        bind(Heartbeat.class).in(Singleton.class);
        bind(EphemeralEntryCleaner.class).in(Singleton.class);
        bind(FailedServiceCleaner.class).in(Singleton.class);
        bind(TaskExecutor.class).in(Singleton.class);
        bind(ServiceRegistry.class).to(PlatformServiceRegistry.class).in(Singleton.class);
        bind(new TypeLiteral<MemberTransformer<ServiceDefinition, Member>>() { }).to(ServiceDefinitionToMember.class);
        bind(DeclareTriggerStateManager.class).to(DeclareTriggerStateManagerImpl.class).in(Singleton.class);
    }

    @Provides
    @Singleton
    PageFactory pageFactory() {
        return new PageFactoryImpl();
    }

    @Provides
    @Singleton
    PRThread engineThread(PageFactory aPageFactory, ClipboardQueryResolver aResolver, PRDataProviderForModules aData) {
        return new EngineThread((className, name) -> LegacyPageAdapter.create(
                (PageInternal) aPageFactory.createPage(className, name, new MapProvider()), aPageFactory, null, aResolver),
                new EngineDatabase((JdbcDataProvider) aData));
    }

    @Provides
    @Singleton
    PRDataProviderForModules dataProvider(SystemSettings aSettings) {
        JdbcDataProvider provider = new JdbcDataProvider(aSettings);
        provider.createSchema();
        return provider;
    }

    private static ThreadFactory daemon(String aName) {
        return runnable -> {
            Thread thread = new Thread(runnable, aName);
            thread.setDaemon(true);
            return thread;
        };
    }

    @Provides
    @Singleton
    ScheduledExecutorService registryTasks() {
        return Executors.newSingleThreadScheduledExecutor(daemon("registry-tasks"));
    }

    @Provides
    @Singleton
    @HeartbeatExecutor
    ExecutorService heartbeatExecutor() {
        return Executors.newSingleThreadExecutor(daemon("registry-heartbeat"));
    }
}
