/*
 * Gathers, once at construction, all data an end-of-job notification needs: the global and project
 * storage systems, the user group and repository log indexes, the scheduling commit and its log
 * entry, the author's resolved user name, and the project's public ids and readable name.
 * Instances come only from createNotificationContext, which returns null when no mail options
 * exist or the SMTP host is empty. Construction fails when the job descriptor or commit is null or
 * when the commit has no log entry. After that the getters only return the stored values.
 */
package com.melnevo.index.notifications;

import com.melnevo.core.mail.MailUtils;
import com.melnevo.core.mail.SmtpServerOptions;

import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Context for computing end of job notifications.
 */
public class NotificationContext implements IStorageInfo {

	private final IndexLayer indexLayer;

	/**
	 * Storage system of the job's internal project; the repository log index is opened from it.
	 */
	private final CommitResolvingStorageSystem projectStorageSystem;

	private final SchemaAwareStorageSystem globalStorageSystem;

	private final MailUtils mailUtils;

	private final UserGroupIndex userGroupIndex;

	private final RepositoryLogIndex repositoryLogIndex;

	private final CommitDescriptor commit;

	private final InternalProjectId internalId;

	private final List<PublicProjectId> publicIds;

	private final String projectReadableName;

	private final RepositoryLogEntry logEntry;

	/**
	 * Resolved from the log entry's author through the alias lookup on the global storage system.
	 */
	private final String commitUserName;

	/** Creates a new context. */
	private NotificationContext(JobDescriptor jobDescriptor, IndexLayer indexLayer, MailUtils mailUtils)
			throws StorageException {
		// The descriptor supplies both the project and the commit, so nothing below can run
		// without it.
		CCSMAssert.isNotNull(jobDescriptor, "Should not be scheduled without a job descriptor.");

		this.mailUtils = mailUtils;
		this.indexLayer = indexLayer;
		this.globalStorageSystem = indexLayer.openGlobalStorageSystem();
		this.projectStorageSystem = indexLayer.openProjectStorageSystem(jobDescriptor.getInternalProjectId());
		this.userGroupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class);
		this.repositoryLogIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		this.commit = jobDescriptor.getSchedulingCommit();
		CCSMAssert.isNotNull(commit, "Should not be scheduled without valid commit!");
		// The log entry supplies the commit author, so a missing entry aborts construction with a
		// StorageException and no partly filled context is returned.
		this.logEntry = repositoryLogIndex.getEntry(commit);
		if (logEntry == null) {
			throw new StorageException("Could not retrieve log entry at commit " + commit + ".");
		}
		this.commitUserName = UserAliasLookup.createInstance(globalStorageSystem).resolveUsername(logEntry.getAuthor());

		internalId = jobDescriptor.getInternalProjectId();
		ProjectIndex projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class);
		ProjectInfo resolvedProject = projectIndex.resolveProject(internalId);
		// Public ids are taken from the project resolved by internal id; getPrimaryPublicId later
		// reads the first of them.
		this.publicIds = resolvedProject.getPublicIds();

		projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		// The readable name is read from the project the internal id resolves to; it is the same
		// global storage as above.
		ProjectInfo projectInfo = projectIndex.resolveProject(getInternalId());
		this.projectReadableName = projectInfo.getName();
	}

	/**
	 * Creates a new context if the mail server options were set. Otherwise
	 * returns null.
	 */
	public static NotificationContext createNotificationContext(JobDescriptor jobDescriptor, IndexLayer indexLayer)
			throws StorageException {
		SchemaAwareStorageSystem globalSystem = indexLayer.openGlobalStorageSystem();
		SmtpServerOptions mailOptions = MailUtils.getMailOptions(globalSystem);
		if (mailOptions == null) {
			return null;
		}
		// With mail options present but an empty host, no context is built, so notifications are
		// skipped.
		if (StringUtils.isEmpty(mailOptions.host)) {
			return null;
		}

		return new NotificationContext(jobDescriptor, indexLayer, new MailUtils(mailOptions));
	}

	/** Returns the current index layer. */
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	@Override
	public CommitResolvingStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}

	@Override
	public SchemaAwareStorageSystem getGlobalStorageSystem() {
		return globalStorageSystem;
	}

	/** Returns the {@link MailUtils} to use for sending notifications. */
	public MailUtils getMailUtils() {
		return mailUtils;
	}

	/** Returns the {@link UserGroupIndex}. */
	public UserGroupIndex getUserGroupIndex() {
		return userGroupIndex;
	}

	/** Returns the repository log entry. */
	public RepositoryLogEntry getRepositoryLogEntry() {
		return logEntry;
	}

	/** Returns the commit that has been scheduled for this notification. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	@Override
	public InternalProjectId getInternalId() {
		return internalId;
	}

	@Override
	public PublicProjectId getPrimaryPublicId() {
		// The first public id counts as the primary one; an empty list makes this call throw
		// IndexOutOfBoundsException.
		return publicIds.get(0);
	}

	/** Returns the public project ids */
	public List<PublicProjectId> getPublicIds() {
		return publicIds;
	}

	/** Returns the readable name of the project */
	public String getProjectReadableName() {
		return projectReadableName;
	}

	/**
	 * Returns the {@link User#name} for the commit at which this job was
	 * scheduled.
	 */
	public String getCommitUserName() {
		return commitUserName;
	}

	/**
	 * Returns the {@link RepositoryLogIndex}.
	 */
	public RepositoryLogIndex getRepositoryLogIndex() {
		return repositoryLogIndex;
	}
}
