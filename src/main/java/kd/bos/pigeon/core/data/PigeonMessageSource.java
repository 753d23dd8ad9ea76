/*
 * Feeds a dispatch stream for one business type and account by handing the stream to that
 * account's scheduler service and recovering messages stored for queues that had no route. init
 * must be called first to bind the business type, the account and its tenant. run then sets up the
 * request context and queue tables, starts scheduling for the account, and submits move tasks for
 * stored queue names that can be routed. Two listeners, each registered at most once per instance,
 * react later to services going up or down and to queue names entering the local cache, and
 * broadcast route marks to other servers over RPC. cancel stops the account's scheduling and
 * removes both listeners.
 */
package kd.bos.pigeon.core.data;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.context.TaskContext;
import kd.bos.pigeon.core.sch.PigeonSchService;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.helper.QueueTableHelper;
import kd.bos.pigeon.core.store.db.helper.QueueTodoMessageEntityHelper;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.pigeon.core.support.instance.ServiceEventListener;
import kd.bos.pigeon.core.support.instance.ServiceEventManager;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.pigeon.core.task.ErrorStatusResetMessageTask;
import kd.bos.pigeon.core.task.RouteMoveMessageTask;
import kd.bos.pigeon.dispatch.source.DispatchDataStream;
import kd.bos.pigeon.dispatch.source.DispatchSourceFunction;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;
import kd.bos.tenant.TenantInfo;

/**
 * run never writes to the stream itself; it stores it in the scheduler service context for the
 * business type and leaves production to that service.
 */
public class PigeonMessageSource implements DispatchSourceFunction<PigeonMessageDTO> {

	private static final Log LOGGER = LogFactory.getLog(PigeonMessageSource.class);

	static {
		// Runs once per class load, so one consumer serves every instance: whenever the queue
		// manager reports a queue with no route, the name and its wrapper are recorded in every
		// task context of every business type's scheduler, whatever account the context belongs
		// to.
		PigeonQueueManager.registerNoRouteQueueNameConsumer(new Consumer<PigeonNoRouteQueueNameWrapper>() {

			@Override
			public void accept(PigeonNoRouteQueueNameWrapper noRouteQueueNameWrapper) {
				Collection<PigeonSchService> allBiztypePigeonSchService = PigeonSchService.getAllPigeonSchService();
				for (PigeonSchService tempPigeonSchService : allBiztypePigeonSchService) {
					for (Map.Entry<String, TaskContext> entry : tempPigeonSchService.getServiceContext().getTaskContexts()
							.entrySet()) {
						entry.getValue().markNoRouteQueueName(noRouteQueueNameWrapper.getQueueRealName(),
								noRouteQueueNameWrapper);
					}
				}

			}

		});

	}

	/**
	 * Compare-and-set guard so the service-event listener is registered at most once per instance,
	 * even if run is called repeatedly.
	 */
	private final AtomicBoolean isRegistServiceInfoListener = new AtomicBoolean(false);

	/**
	 * Same once-only guard for the queue-name cache listener.
	 */
	private final AtomicBoolean isRegistQueueNameListener = new AtomicBoolean(false);

	private String bizType;

	private TenantInfo tenantInfo;

	private Account account;

	private boolean isCancel = false;

	/**
	 * Must be called before run or cancel, which both dereference the tenant and account set here;
	 * the tenant is resolved from the account's tenant id.
	 */
	public void init(String bizType, Account account) {
		this.bizType = bizType;
		tenantInfo = AccountUtils.getTenantByid(account.getTenantId());
		this.account = account;
	}

	@Override
	public void run(DispatchDataStream<PigeonMessageDTO> stream) {

		// Created before the table and scheduler calls below; the task-context lookups later in
		// run take the account id back from RequestContext.get(), so this step must stay first.
		PigeonRequestContextUtil.createDbRequestContext(tenantInfo.getId(), account.getAccountId());

		LOGGER.info("tenantId:{},accountId:{} source run...", tenantInfo.getId(), account.getAccountId());

		QueueTableHelper.tableInit();

		PigeonSchService pigeonSchService = PigeonSchService.get(bizType);

		pigeonSchService.getServiceContext().setDispatchDataStream(stream);

		pigeonSchService.initSchByAccountId(account.getAccountId());

		IStoreDbConfig storeDbConfig = pigeonSchService.getServiceContext().getStoreDbConfig();

		// Distinct queue names present in the to-do message table for the current virtual host;
		// each wrapper carries the real queue name and the owning app id that the app-split branch
		// uses to decide routability.
		Set<PigeonNoRouteQueueNameWrapper> dbRouteNoServiceQueueNameSet = QueueTodoMessageEntityHelper
				.queryDistanctQueueName(PigeonmqFactory.getVhost(), storeDbConfig);

		// Without app split, every stored queue is treated as routable, so each gets a move task
		// with no marking and no RPC broadcast; with app split, routability depends on which app
		// ids this server registers.
		if (!Instance.isAppSplit()) {
			for (PigeonNoRouteQueueNameWrapper tempRouteNoServiceQueueNameWrapper : dbRouteNoServiceQueueNameSet) {

				String tempQueueName = tempRouteNoServiceQueueNameWrapper.getQueueRealName();

				// Looked up after initSchByAccountId for the same account; the task is added to
				// the context's other tasks before it is submitted to the scheduler.
				TaskContext tempTaskContext = pigeonSchService.getServiceContext().getTaskContexts()
						.get(RequestContext.get().getAccountId());

				// Built from the to-do table, the message table and the queue name, in that order.
				RouteMoveMessageTask moveMessageTask = new RouteMoveMessageTask(
						storeDbConfig.getQueueTodoMessageTable(), storeDbConfig.getQueueMessageTable(), tempQueueName);

				tempTaskContext.getOtherTasks().add(moveMessageTask);
				pigeonSchService.submitTask(moveMessageTask);
			}
		} else {

			initAppSpiltNoRoute(pigeonSchService, storeDbConfig, dbRouteNoServiceQueueNameSet);
		}

		// Service events only come from other servers. A queue can be routed locally on a
		// standalone server too.
		if (!PigeonConstant.LOCAL_SERVER_STANDALONE) {
			registServiceInfoListener();
		}
		registCachedQueueNameListener();

	}

	/**
	 * Splits the stored queue names by whether their app id is registered on this server: matching
	 * queues are unmarked and get a move task, and the unmark is sent to every known service; the
	 * others are marked as no-route locally, and the mark with its wrapper is sent to every known
	 * service. Standalone servers skip both broadcasts.
	 */
	private void initAppSpiltNoRoute(PigeonSchService pigeonSchService, IStoreDbConfig storeDbConfig,
			Set<PigeonNoRouteQueueNameWrapper> dbRouteNoServiceQueueNameSet) {
		// Expects a comma-separated list in this system property; entries are not trimmed, so
		// "a,b" gives {"a","b"} but "a, b" gives {"a"," b"}, and " b" would not match an app id
		// "b".
		String registedAppIds = System.getProperty("registedAppIds");
		String[] registedAppIdsArray = registedAppIds.split(",");
		Set<String> registedAppIdSet = new HashSet<>(registedAppIdsArray.length);
		registedAppIdSet.addAll(Arrays.asList(registedAppIdsArray));

		for (PigeonNoRouteQueueNameWrapper tempRouteNoServiceQueueNameWrapper : dbRouteNoServiceQueueNameSet) {
			String tempAppId = tempRouteNoServiceQueueNameWrapper.getAppId();
			String tempQueueName = tempRouteNoServiceQueueNameWrapper.getQueueRealName();
			if (registedAppIdSet.contains(tempAppId)) {

				PigeonQueueManager.unmarkNoRouteQueueName(tempQueueName);
				TaskContext tempTaskContext = pigeonSchService.getServiceContext().getTaskContexts()
						.get(RequestContext.get().getAccountId());

				RouteMoveMessageTask moveMessageTask = new RouteMoveMessageTask(
						storeDbConfig.getQueueTodoMessageTable(), storeDbConfig.getQueueMessageTable(), tempQueueName);

				tempTaskContext.getOtherTasks().add(moveMessageTask);
				pigeonSchService.submitTask(moveMessageTask);
				if (PigeonConstant.LOCAL_SERVER_STANDALONE) {
					continue;
				}
				// Switches the current request context to an RPC one for the same tenant and
				// account before the remote calls; later iterations still look up the task context
				// by the account id read from it.
				PigeonRequestContextUtil.createRpcRequestContext(RequestContext.get().getTenantId(),
						RequestContext.get().getAccountId());
				// Each known service gets the call by class and method name on its IP and RPC
				// port, one service after another.
				Set<ServiceInfo> allServiceInfoSet = ServiceInfoManager.getCopyAllServiceInfoSet();
				for (ServiceInfo tempServiceInfo : allServiceInfoSet) {
					EndPointInvokeServiceHelper.invoke(tempServiceInfo.getIp(), tempServiceInfo.getRpcPort(),
							"kd.bos.mq.pigeon.PigeonQueueManager", "unmarkNoRouteQueueName",
							new Object[] { tempQueueName });
				}
			} else {

				// Not hosted here, so the queue stays unroutable: it is marked locally and the
				// full wrapper, app id included, is sent to the other services.
				PigeonQueueManager.markNoRouteQueueName(tempRouteNoServiceQueueNameWrapper);

				if (PigeonConstant.LOCAL_SERVER_STANDALONE) {
					continue;
				}
				PigeonRequestContextUtil.createRpcRequestContext(RequestContext.get().getTenantId(),
						RequestContext.get().getAccountId());
				Set<ServiceInfo> allServiceInfoSet = ServiceInfoManager.getCopyAllServiceInfoSet();
				for (ServiceInfo tempServiceInfo : allServiceInfoSet) {
					EndPointInvokeServiceHelper.invoke(tempServiceInfo.getIp(), tempServiceInfo.getRpcPort(),
							"kd.bos.mq.pigeon.PigeonQueueManager", "mserviceMarkNoRouteQueueName",
							new Object[] { tempRouteNoServiceQueueNameWrapper });
				}
			}
		}
	}

	/**
	 * Registered only in app-split mode, where a queue's route depends on which apps each service
	 * hosts; the listener key includes the account id so cancel can remove it by the same name.
	 */
	private void registServiceInfoListener() {
		if (Instance.isAppSplit() && isRegistServiceInfoListener.compareAndSet(false, true)) {
			ServiceEventManager.registerListener("pigeon_source_" + account.getAccountId(),
					new ServiceEventListener() {

						@Override
						public void serviceUp(ServiceInfo serviceInfo) {

							// The account id is read when the event fires, and the RPC request
							// context is rebuilt per event so the scheduler and remote calls below
							// run under this account's tenant.
							final String innerAccountId = account.getAccountId();

							PigeonRequestContextUtil.createRpcRequestContext(
									AccountUtils.getAccountById(innerAccountId).getTenantId(), innerAccountId);

							LOGGER.info(serviceInfo.getInstanceId() + " up");
							String[] upAppIds = serviceInfo.getAppIds();

							try {

								// A no-route queue becomes routable once a service hosting its app
								// id is up: a wrapper with app id "x" is unmarked and moved when
								// upAppIds contains "x", and stays marked otherwise. Schedulers
								// with no task context for this account are skipped.
								List<String> upAppIdList = Arrays.asList(upAppIds);

								Collection<PigeonSchService> allBiztypePigeonSchService = PigeonSchService
										.getAllPigeonSchService();
								for (PigeonSchService tempPigeonSchService : allBiztypePigeonSchService) {
									TaskContext tempTaskContext = tempPigeonSchService.getServiceContext()
											.getTaskContexts().get(innerAccountId);

									if (tempTaskContext == null) {
										continue;
									}

									for (PigeonNoRouteQueueNameWrapper tempNoRouteQueueNameWrapper : tempTaskContext
											.getQueueName2noRouteQueueNameWrapperMap().values()) {

										String tempQueueName = tempNoRouteQueueNameWrapper.getQueueRealName();
										String tempAppId = tempNoRouteQueueNameWrapper.getAppId();
										if (upAppIdList.contains(tempAppId)) {

											PigeonQueueManager.unmarkNoRouteQueueName(tempQueueName);

											IStoreDbConfig storeDbConfig = tempPigeonSchService.getServiceContext()
													.getStoreDbConfig();

											RouteMoveMessageTask moveMessageTask = new RouteMoveMessageTask(
													storeDbConfig.getQueueTodoMessageTable(),
													storeDbConfig.getQueueMessageTable(), tempQueueName);

											tempTaskContext.getOtherTasks().add(moveMessageTask);
											tempPigeonSchService.submitTask(moveMessageTask);
											if (PigeonConstant.LOCAL_SERVER_STANDALONE) {
												continue;
											}
											Set<ServiceInfo> allServiceInfoSet = ServiceInfoManager
													.getCopyAllServiceInfoSet();
											for (ServiceInfo tempServiceInfo : allServiceInfoSet) {
												EndPointInvokeServiceHelper.invoke(tempServiceInfo.getIp(),
														tempServiceInfo.getRpcPort(),
														"kd.bos.mq.pigeon.PigeonQueueManager",
														"unmarkNoRouteQueueName", new Object[] { tempQueueName });
											}

										}
									}
								}
							} catch (Exception e) {
								// Failures are logged with the account and app ids and not
								// rethrown, so an error never leaves the listener.
								LOGGER.error("PigeonMessageSource#serviceUp error,accountId={},upAppIds={}",
										new Object[] { innerAccountId, upAppIds, e });
							}
						}

						@Override
						public void serviceDown(ServiceInfo serviceInfo) {

							final String innerAccountId = account.getAccountId();

							PigeonRequestContextUtil.createDbRequestContext(
									AccountUtils.getAccountById(innerAccountId).getTenantId(), innerAccountId);

							LOGGER.info(serviceInfo.getInstanceId() + " down");
							String downInstanceId = serviceInfo.getInstanceId();

							try {
								Collection<PigeonSchService> allBiztypePigeonSchService = PigeonSchService
										.getAllPigeonSchService();
								for (PigeonSchService tempPigeonSchService : allBiztypePigeonSchService) {
									TaskContext tempTaskContext = tempPigeonSchService.getServiceContext()
											.getTaskContexts().get(innerAccountId);
									if (tempTaskContext == null) {
										continue;
									}

									ErrorStatusResetMessageTask errorStatusResetMessageTask = new ErrorStatusResetMessageTask(
											downInstanceId);
									tempTaskContext.getOtherTasks().add(errorStatusResetMessageTask);
									tempPigeonSchService.submitTask(errorStatusResetMessageTask);

								}
							} catch (Exception e) {
								LOGGER.error("PigeonMessageSource#serviceDown error,accountId={},downInstanceId={}",
										new Object[] { innerAccountId, downInstanceId, e });
							}

						}

					});
		}
	}

	/**
	 * Registered in every mode; when a queue name enters the local cache and some scheduler's task
	 * context for this account lists it as no-route, the queue is unmarked and gets a move task,
	 * and unless the server is standalone the unmark is sent to all known services.
	 */
	private void registCachedQueueNameListener() {
		if (isRegistQueueNameListener.compareAndSet(false, true)) {
			PigeonQueueManager.registerQueueNameListener("pigeon_source_" + account.getAccountId(),
					new PigeonQueueManager.QueueNameCachedListener() {

						@Override
						public void cacheQueueName(final String queueName) {

							final String innerAccountId = account.getAccountId();

							try {

								PigeonRequestContextUtil.createRpcRequestContext(
										AccountUtils.getAccountById(innerAccountId).getTenantId(), innerAccountId);

								Collection<PigeonSchService> allBiztypePigeonSchService = PigeonSchService
										.getAllPigeonSchService();

								for (PigeonSchService tempPigeonSchService : allBiztypePigeonSchService) {

									TaskContext tempTaskContext = tempPigeonSchService.getServiceContext()
											.getTaskContexts().get(innerAccountId);
									if (tempTaskContext == null) {
										continue;
									}
									if (tempTaskContext.getNoRouteQueueNameSet().contains(queueName)) {

										LOGGER.info("cacheQueueName:{}", queueName);

										PigeonQueueManager.unmarkNoRouteQueueName(queueName);

										IStoreDbConfig storeDbConfig = tempPigeonSchService.getServiceContext()
												.getStoreDbConfig();

										RouteMoveMessageTask moveMessageTask = new RouteMoveMessageTask(
												storeDbConfig.getQueueTodoMessageTable(),
												storeDbConfig.getQueueMessageTable(), queueName);

										tempTaskContext.getOtherTasks().add(moveMessageTask);

										tempPigeonSchService.submitTask(moveMessageTask);

										if (PigeonConstant.LOCAL_SERVER_STANDALONE) {
											continue;
										}
										Set<ServiceInfo> allServiceInfoSet = ServiceInfoManager
												.getCopyAllServiceInfoSet();
										for (ServiceInfo tempServiceInfo : allServiceInfoSet) {
											EndPointInvokeServiceHelper.invoke(tempServiceInfo.getIp(),
													tempServiceInfo.getRpcPort(),
													"kd.bos.mq.pigeon.PigeonQueueManager", "unmarkNoRouteQueueName",
													new Object[] { queueName });
										}

									}

								}

							} catch (Exception e) {
								// Errors are logged with the account and queue name and not
								// rethrown.
								LOGGER.error("PigeonMessageSource#cacheQueueName error,accountId={},cacheQueueName={}",
										new Object[] { innerAccountId, queueName, e });
							}

						}

						// Removal of a queue name from the cache triggers nothing here.
						@Override
						public void removeQueueName(String queueName) {
						}

					});
		}
	}

	/**
	 * Stops scheduling for this account in the business type's scheduler and removes both
	 * listeners under the key they were registered with; init must have run first, since the
	 * account and tenant are dereferenced.
	 */
	@Override
	public void cancel() {
		isCancel = true;
		String accountId = account.getAccountId();
		LOGGER.info("tenantId:{},accountId:{} source stop...", tenantInfo.getId(), account.getAccountId());
		PigeonSchService.get(bizType).stopSchByAccountId(accountId);
		ServiceEventManager.removeListener("pigeon_source_" + accountId);
		PigeonQueueManager.removeQueueNameListener("pigeon_source_" + accountId);
	}

}
