package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.common.logging.client.Logger;
import com.datastax.driver.core.Host;
import com.datastax.driver.core.Token;
import com.datastax.driver.core.TokenRange;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Iterates over the token ranges of the cluster associated with the specified
 * SessionDAO, returning only the ranges whose replicas pass checkReplicas(),
 * with contiguous ranges merged together.
 */
public class TokenRangeIterator extends BaseRangeIterator<TokenRange> {

    /**
     * Holds a taken range that was not merged, to begin the result of the next getNext call.
     */
    private TokenRange nextTokenRange = null;
    /**
     * Index of the next tokenRanges entry to read. It equals tokenRanges.size() once iteration is
     * over.
     */
    private Integer tokenRangeRingIdx = 0;
    private List<TokenRange> tokenRanges;

    private final Logger log = AsmLogger.getLogger(TokenRangeIterator.class);

    /**
     * Private class that contains an individual TokenRange and its replica hosts
     */
    private class TokenRangeData {
        private TokenRange tokenRange;
        private Set<Host> replicas;

        public TokenRangeData(TokenRange tokenRange, Set<Host> replicas) {
            this.tokenRange = tokenRange;
            this.replicas = replicas;
        }

        public TokenRange getTokenRange() {
            return tokenRange;
        }

        public Set<Host> getReplicas() {
            return replicas;
        }

        @Override
        public String toString() {
            return "TokenRangeData [tokenRange=" + tokenRange + ", replicas=" + replicas + "]";
        }
    }

    public TokenRangeIterator(SessionDAO sessionDAO, String keyspace, List<InetAddress> downNodes) throws DMException,
        UnknownHostException {
        // init reads metaData and keyspace, which the base constructor sets, so it must run after
        // super.
        super(sessionDAO, keyspace, downNodes);
        init(sessionDAO, downNodes);
    }

    public TokenRangeIterator(SessionDAO sessionDAO, String keyspace, InetAddress myInetAddress, List<InetAddress> downNodes)
        throws DMException, UnknownHostException {
        super(sessionDAO, keyspace, myInetAddress, downNodes);
        init(sessionDAO, downNodes);
    }

    private void init(SessionDAO sessionDAO, List<InetAddress> downNodes)
        throws DMException {

        String fcn_name = "init";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer(fcn_name + ": enter" + ", keyspace=" + keyspace + ", downNodes=" + downNodes);
        }

        Set<TokenRange> metaTokenRanges = this.metaData.getTokenRanges();

        /* Prepend the last TokenRange to the list if the last TokenRange is wrapped around */
        this.tokenRanges = new ArrayList<TokenRange>(metaTokenRanges.size() + 1);
        this.tokenRanges.addAll(metaTokenRanges);

        // Treating the last element as the ring's final range relies on the set's iteration order.
        // An empty set makes get(-1) throw IndexOutOfBoundsException.
        TokenRange lastRange = this.tokenRanges.get(this.tokenRanges.size() - 1);
        // The wrapped range then sits both first and last, so it can be returned once from the
        // ring start and once up to the ring end. Example: with (10,20], (20,30] and wrapped
        // (30,10], the list becomes [(30,10], (10,20], (20,30], (30,10]].
        if (lastRange.isWrappedAround()) {
            this.tokenRanges.add(0, lastRange);
        }

        if (isFiner) {
            log.finer(fcn_name + ": leave, tokenRanges.size=" + this.tokenRanges.size());
        }
    }


    /**
     * Iterates over the token ranges, only taking ranges whose replicas pass
     * checkReplicas(), and merges contiguous ranges into a single range.
     *
     * @return next merged Token Range or null if iteration has reached the end
     */
    @Override
    public TokenRange getNext() {

        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        String fcn_name = "getNext";

        if (isFiner) {
            log.finer(fcn_name + " : enter, nextTokenRange=" + nextTokenRange);
        }

        /* If nextTokenRange was set to a valid TokenRange in the last call to getNext(), then
         * we use that as our current curTokenRange.
         */
        TokenRange curTokenRange;
        curTokenRange = nextTokenRange;
        // Clearing the carried range at once keeps it from being returned twice.
        nextTokenRange = null;

        // Taken before the loop advances the index, so it is true only for the call that begins at
        // entry 0.
        boolean firstCall = (this.tokenRangeRingIdx == 0);

        /* NOTE: the tokenRangeRingIdx field indicates where we are in the tokenRanges list.
         * If this field == tokenRanges.size(), then we know that we're done iterating over the TokenRanges
         */
        while (true) {

            TokenRangeData trData = getDataForRingIdx();

            /* Check if we are done iterating over the TokenRangeList */
            if (trData == null) {
                break;
            }

            if (isFinest) {
                log.finest(fcn_name + ": trData=" + trData);
            }

            Set<Host> replicas = trData.getReplicas();
            TokenRange tokenRange = trData.getTokenRange();

            boolean processRange = checkReplicas(replicas);

            /* The replicas of this token range pass checkReplicas(), so the range is taken */
            if (processRange) {
                // The first taken range begins the result. A later one is merged only when its
                // start equals the current end.
                if (curTokenRange == null) {
                    curTokenRange = tokenRange;
                } else if (curTokenRange.getEnd().equals(tokenRange.getStart())) {

                    if (isFinest) {
                        log.finest(fcn_name + ": merging " + curTokenRange + " with " + tokenRange);
                    }

                    curTokenRange = metaData.newTokenRange(curTokenRange.getStart(), tokenRange.getEnd());

                    if (isFinest) {
                        log.finest(fcn_name + ": curTokenRange after the merge: " + curTokenRange);
                    }
                } else {
                    // The ranges are not contiguous, store this range for the next call to getNext()
                    nextTokenRange = tokenRange;

                    if (isFinest) {
                        log.finest(fcn_name + ": curTokenRange " + curTokenRange + " is not contiguous with " + tokenRange);
                    }
                }
            } else {
                /* If curTokenRange is not null, we have already processed the contiguous ones
                 * so we break out of the loop. Otherwise, we just move on and look at other token ranges downstream. */
                if (curTokenRange != null) {
                    // A failing range after a taken one ends this result. Failing ranges before
                    // any taken one are skipped. The index has already passed the failing range,
                    // so it is not read again.
                    break;
                }
            }
        }

        /* If the first or last range wraps around, then we need to pass in a null token to either the start or end
         * parameters
         */
        if (curTokenRange != null && curTokenRange.isWrappedAround()) {

            Token startToken = curTokenRange.getStart();
            Token endToken = curTokenRange.getEnd();

            // Continuing the example where only (20,30] fails: the first call merges (30,10] with
            // (10,20] and returns start null, end 20. The second call returns start 30, end null.
            // The third returns null.
            if (firstCall) {
                startToken = null;
            }

            // The index equals size only after the final entry, the duplicated wrapped range, has
            // been read.
            if (tokenRangeRingIdx == tokenRanges.size()) {
                endToken = null;
            }

            curTokenRange = metaData.newTokenRange(startToken, endToken);
        }

        if (isFiner) {
            log.finer(fcn_name + ": leave, " + "returning " + curTokenRange);
        }

        return curTokenRange;
    }

    /**
     *  Returns TokenRangeData for index pointed by this.tokenRangeRingIdx
     *  and increments this.tokenRangeRingIdx
     *
     * @return TokenRangeData or null if tokenRangeRingIdx == tokenRanges.size()
     */
    private TokenRangeData getDataForRingIdx() {

        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();

        String fcn_name = "getDataForRingIdx";

        if (isFiner) {
            log.finer(fcn_name + "enter, ringIdx=" + tokenRangeRingIdx);
        }

        /* Check if we are done iterating over the TokenRangeList */
        if (tokenRangeRingIdx == tokenRanges.size()) {
            if (isFiner) {
                log.finer(fcn_name + "leave, " +
                          "no more indexes: tokenRangeRingIdx=" + tokenRangeRingIdx);
            }
            return null;
        }

        final TokenRange tokenRange = this.tokenRanges.get(tokenRangeRingIdx);
        // Replicas depend on the keyspace's replication settings, so they are looked up for this
        // keyspace per range.
        final Set<Host> replicas = metaData.getReplicas(keyspace, tokenRange);

        if (isFinest) {
            log.finest(fcn_name + ": getReplicas() for keyspace " + keyspace +
                       ", tokenRange=" + tokenRange + " returned " + replicas);
        }

        // The index advances on each read, so each entry is fetched once. After the end, every
        // call returns null.
        tokenRangeRingIdx++;

        TokenRangeData trData = new TokenRangeData(tokenRange, replicas);

        if (isFiner) {
            log.finer(fcn_name + ": " + "leave, " +
                      "returning tokenRangeRingIdx=" + tokenRangeRingIdx + ", trData=" + trData);
        }

        return trData;
    }

}
