/*
 * Builds a per-session record DAO from the master's config and registers it for DownloadInfo, so
 * generic session calls for that entity reach it.
 */
package com.ximalaya.android.platform.download.dao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import com.ximalaya.android.platform.download.model.DownloadInfo;

public class DownloadDaoSession extends AbstractDaoSession {

    private final DaoConfig identityScope;
    private final DownloadRecordDao downloadRecordDao;

    public DownloadDaoSession(Database db, IdentityScopeType sessionType, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // The config is cloned so each session gets its own identity scope; if the map has no
        // DownloadRecordDao entry, get returns null and this line throws.
        identityScope = daoConfigMap.get(DownloadRecordDao.class).clone();
        identityScope.initIdentityScope(sessionType);

        downloadRecordDao = new DownloadRecordDao(identityScope, this);
        registerDao(DownloadInfo.class, downloadRecordDao);
    }
    
    public DownloadRecordDao getDownloadRecordDao() {
        return downloadRecordDao;
    }

}
