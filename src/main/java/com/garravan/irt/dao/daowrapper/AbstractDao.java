/*
 * Base class that picks, per call, between a plain and a batch mapper and runs id-list statements
 * in bounded parts. Subclasses obtain their mapper through getMapperWithCurrentContext, which
 * reads the SqlSessionHolder bound to the current transaction. initBatchSession creates that
 * holder early so the transaction settles on BATCH. The apply helpers return early on empty input
 * and otherwise let performPartialOperation size the parts and call the mapper once per part. The
 * only state is the three final fields and what transaction synchronization holds for
 * sqlSessionFactory.
 */
package com.garravan.irt.dao.daowrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionHolder;
import org.mybatis.spring.SqlSessionUtils;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Common base of the DAO wrappers. Each wrapper holds a plain mapper (SIMPLE executor) and a batch
 * mapper (BATCH executor, bean "batch" + mapper simple name) over the same SqlSessionFactory.
 * <p>
 * MyBatis-Spring binds one SqlSession per transaction and cannot change its executor type inside
 * that transaction. So once a transaction holds a session, the mapper matching that session's
 * executor type is used, whatever the batchMode flag says; the flag decides only for the first
 * statement of a transaction (or outside any transaction).
 * <p>
 * Id lists that would make a statement carry more than {@value #MAX_NUMBER_OF_PARAMETERS} bound
 * values are split, and the statement runs once per part.
 */
@Slf4j
public abstract class AbstractDao<M> {

    /**
     * Counts all bound ids of one statement, including those of other lists.
     */
    protected static final int MAX_NUMBER_OF_PARAMETERS = 2000;

    private final M mapper;
    private final M batchMapper;
    /**
     * Serves as the key of the session holder in the transaction resources. With null, no holder
     * is ever found and only the batchMode flag decides.
     */
    private final SqlSessionFactory sqlSessionFactory;

    protected AbstractDao(M mapper, M batchMapper, SqlSessionFactory sqlSessionFactory) {
        this.mapper = mapper;
        this.batchMapper = batchMapper;
        this.sqlSessionFactory = sqlSessionFactory;
    }

    /**
     * True when the current thread's transaction already holds a MyBatis session with the BATCH
     * executor, i.e. an earlier statement of this transaction went through a batch mapper.
     */
    public boolean isBatchContext() {
        SqlSessionHolder sqlSessionHolder = getCurrentSqlSessionHolder();
        // Outside a transaction, or before the first statement, there is no holder, so this is
        // false.
        return sqlSessionHolder != null && sqlSessionHolder.getExecutorType() == ExecutorType.BATCH;
    }

    /**
     * The mapper of the current transaction's session; the plain mapper when no session is bound.
     */
    protected M getMapperWithCurrentContext() {
        return getMapperWithCurrentContext(false);
    }

    /**
     * The mapper of the current transaction's session when one is bound; otherwise the batch
     * mapper for batchMode and the plain one for !batchMode.
     */
    protected M getMapperWithCurrentContext(boolean batchMode) {
        SqlSessionHolder sqlSessionHolder = getCurrentSqlSessionHolder();
        if (sqlSessionHolder != null) {
            // The executor type of the bound session wins over batchMode. Handing the other mapper
            // to MyBatis-Spring would make it throw, since it cannot switch executor types inside
            // a transaction.
            return sqlSessionHolder.getExecutorType() == ExecutorType.BATCH ? batchMapper : mapper;
        }
        // No bound session: the flag picks freely, and the session the chosen mapper opens then
        // fixes the transaction's type.
        return batchMode ? batchMapper : mapper;
    }

    /**
     * Opens the BATCH session of the current transaction, so that every later statement of this
     * transaction (through any DAO over the same SqlSessionFactory) goes through the batch
     * mappers and isBatchContext() is true. Must be called before the transaction's first
     * statement; when the transaction already holds a session, or there is no transaction, nothing
     * changes.
     */
    public void initBatchSession() {
        // Without synchronization, there is no transaction to hold a session, so every statement
        // keeps its own session.
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            log.debug("initBatchSession called outside a transaction; statements keep their own sessions");
            return;
        }
        SqlSessionHolder sqlSessionHolder = getCurrentSqlSessionHolder();
        if (sqlSessionHolder != null) {
            // A SIMPLE session already bound cannot be turned into BATCH, so this only logs and
            // later calls keep using the plain mapper.
            if (sqlSessionHolder.getExecutorType() != ExecutorType.BATCH) {
                log.warn("initBatchSession called after the transaction already opened a {} session; it is kept", sqlSessionHolder.getExecutorType());
            }
            return;
        }
        // Opens a BATCH session and registers its holder as a transaction resource keyed by
        // sqlSessionFactory. The returned session is not kept, because getCurrentSqlSessionHolder
        // finds it there.
        SqlSessionUtils.getSqlSession(sqlSessionFactory, ExecutorType.BATCH, null);
    }

    /**
     * Runs operation for list. numberOfElementsInAllLists is the number of bound ids of the whole
     * statement (list included). Up to {@value #MAX_NUMBER_OF_PARAMETERS}, or when list is null or
     * empty, operation runs once with list as given. Otherwise list is cut into consecutive parts
     * that leave room for the ids of the other lists (at least one id per part), and operation runs
     * once per part, in list order.
     */
    protected void performPartialOperation(int numberOfElementsInAllLists, List<String> list, Consumer<List<String>> operation) {
        int listSize = CollectionUtils.size(list);
        // Example: 1500 ids in all run as one call; a null or empty list also runs once,
        // unchanged.
        if (numberOfElementsInAllLists <= MAX_NUMBER_OF_PARAMETERS || listSize == 0) {
            operation.accept(list);
            return;
        }
        // Counts the ids bound by the statement's other lists, floored at 0 in case the caller's
        // total is smaller than this list.
        int numberOfElementsInOtherLists = Math.max(numberOfElementsInAllLists - listSize, 0);
        // Example: 2500 in all with a list of 2100 leaves 400 others, so parts of 1600 give runs
        // of 1600 and 500. With 2000 or more others, each part holds 1 id.
        int partSize = Math.max(MAX_NUMBER_OF_PARAMETERS - numberOfElementsInOtherLists, 1);
        for (List<String> part : ListUtils.partition(list, partSize)) {
            // ListUtils.partition returns views of the original list; copying detaches each part
            // from later changes to it.
            operation.accept(new ArrayList<>(part));
        }
    }

    /**
     * Calls method for the ids in parts and sums the returned counts. Nothing is called for a null
     * or empty list, which gives 0.
     */
    protected int applyMethodWithStringCollectionArgumentAndThatReturnInt(List<String> list, Function<List<String>, Integer> method) {
        if (CollectionUtils.isEmpty(list)) {
            return 0;
        }
        // A one-element array so the lambda can add to a value while capturing only an effectively
        // final local.
        int[] sum = {0};
        performPartialOperation(list.size(), list, part -> {
            Integer count = method.apply(part);
            // A null count adds 0. The sum counts affected rows only when the parts ran through
            // the SIMPLE-executor mapper.
            sum[0] += count == null ? 0 : count;
        });
        return sum[0];
    }

    /**
     * Calls method for the ids in parts and concatenates the results in part order. Nothing is
     * called for a null or empty list, which gives an empty list.
     */
    protected <T> List<T> applyMethodWithStringCollectionArgumentAndThatReturnList(List<String> list, Function<List<String>, List<T>> method) {
        List<T> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(list)) {
            return result;
        }
        performPartialOperation(list.size(), list, part -> {
            List<T> partialResult = method.apply(part);
            // A null part result is skipped rather than stopping the concatenation.
            if (partialResult != null) {
                result.addAll(partialResult);
            }
        });
        return result;
    }

    /**
     * Calls method for the ids in parts. Nothing is called for a null or empty list.
     */
    protected void applyMethodWithStringCollectionArgumentAndThatReturnVoid(List<String> list, Consumer<List<String>> method) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        performPartialOperation(list.size(), list, method);
    }

    private SqlSessionHolder getCurrentSqlSessionHolder() {
        // A null factory or no active synchronization means no holder, so the callers fall back to
        // batchMode.
        if (sqlSessionFactory == null || !TransactionSynchronizationManager.isSynchronizationActive()) {
            return null;
        }
        // The holder is whatever MyBatis-Spring bound for this factory in the current transaction,
        // or null before its first statement.
        return (SqlSessionHolder) TransactionSynchronizationManager.getResource(sqlSessionFactory);
    }
}
