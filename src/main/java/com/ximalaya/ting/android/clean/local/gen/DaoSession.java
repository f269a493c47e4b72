/*
 * Binds the two cache DAOs to one database and one identity scope. For each table it clones the
 * config DaoMaster prepared, gives the clone the requested scope, builds the DAO on it, and
 * registers the DAO by entity class so the base session's generic methods can find it. Sessions
 * therefore share table metadata but not their cached objects.
 */
package com.ximalaya.ting.android.clean.local.gen;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import com.ximalaya.ting.android.clean.local.cache.CacheFiveMinutesHttpBean;
import com.ximalaya.ting.android.clean.local.cache.CachePersistentHttpBean;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig cacheFiveMinutesHttpBeanDaoConfig;
    private final DaoConfig cachePersistentHttpBeanDaoConfig;

    private final CacheFiveMinutesHttpBeanDao cacheFiveMinutesHttpBeanDao;
    private final CachePersistentHttpBeanDao cachePersistentHttpBeanDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps the identity scope per session. Initializing the scope on the shared
        // config would make every session share one entity cache.
        cacheFiveMinutesHttpBeanDaoConfig = daoConfigMap.get(CacheFiveMinutesHttpBeanDao.class).clone();
        cacheFiveMinutesHttpBeanDaoConfig.initIdentityScope(type);

        cachePersistentHttpBeanDaoConfig = daoConfigMap.get(CachePersistentHttpBeanDao.class).clone();
        cachePersistentHttpBeanDaoConfig.initIdentityScope(type);

        cacheFiveMinutesHttpBeanDao = new CacheFiveMinutesHttpBeanDao(cacheFiveMinutesHttpBeanDaoConfig, this);
        cachePersistentHttpBeanDao = new CachePersistentHttpBeanDao(cachePersistentHttpBeanDaoConfig, this);

        // Maps each entity class to its DAO for AbstractDaoSession's generic insert, load and
        // query calls.
        registerDao(CacheFiveMinutesHttpBean.class, cacheFiveMinutesHttpBeanDao);
        registerDao(CachePersistentHttpBean.class, cachePersistentHttpBeanDao);
    }

}
