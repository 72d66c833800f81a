package com.torrotix.ubuild.main;

import com.google.inject.AbstractModule;
import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.locking.LockPersistenceManager;
import com.torrotix.ubuild.domain.lock.AnthillCachedLockPersistenceManager;
import com.torrotix.ubuild.persistence.UnitOfWorkFactory;
import com.torrotix.ubuild.persistence.UnitOfWorkFactoryDefault;
import com.torrotix.ubuild.services.lock.AnthillLockManager;
import com.torrotix.ubuild.services.lock.LockManagerService;
import com.torrotix.ubuild.spring.SpringSupport;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.transaction.PlatformTransactionManager;

public class UBuildServerModule extends AbstractModule {
    
    @Override
    protected void configure() {
        // Use injection for the spring resource and bind it to an interface.
        // Allows for injection of the interface going forward.
        PlatformTransactionManager transactionManager = (PlatformTransactionManager) SpringSupport.getInstance().getBean("transactionManager");
        bind(PlatformTransactionManager.class).toInstance(transactionManager);
        
        // Bind unit of work interface to the DB instance
        bind(UnitOfWorkFactory.class).to(UnitOfWorkFactoryDefault.class);
        // Guice fills the static injected members of UnitOfWorkFactory when the injector is
        // created.
        requestStaticInjection(UnitOfWorkFactory.class);
        
        // Set up the Quartz scheduler and inject it into the server scheduler.
        try {
            // Created while the module is configured, not on first use. configure cannot throw
            // checked exceptions, so a failure is rethrown unchecked and stops injector creation.
            SchedulerFactory factory = new StdSchedulerFactory();
            Scheduler quartzScheduler = factory.getScheduler();
            
            bind(Scheduler.class).toInstance(quartzScheduler);
            // This is the server's own Scheduler class, which is distinct from the Quartz
            // Scheduler bound above; its static members receive that binding.
            requestStaticInjection(com.torrotix.ubuild.services.scheduler.Scheduler.class);
        }
        catch (SchedulerException e) {
            throw new RuntimeException("Error injecting " + Scheduler.class.getName() + " instance.", e);
        }
        
        // Enable the lock manager service for access by resources
        bind(LockPersistenceManager.class).to(AnthillCachedLockPersistenceManager.class);
        bind(LockManager.class).to(AnthillLockManager.class);
        requestStaticInjection(LockManagerService.class);
    }
}
