package com.peldavan.mi.decorator.jms;

import java.util.Date;
import java.util.Random;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class creates an instance of
 * the distribution iterator object and it maintains the message handler
 * iterator index which makes it thread safe.
 */
abstract class BatchMessageHandler extends FedexJmsVirtualCommon {
    public static Logger logger = LogManager.getLogger(FedexJmsVirtualCommon.class);

    public DistributionIterator baseDistributionIterator;

    protected FedexJmsVirtualSession session;

    abstract DistributionIterator getDistributionIterator();

    public BatchMessageHandler(Vector delegateVector, FedexJmsVirtualDistribution jmsClient,
                               IteratorIndex messageHandlerIteratorIndex,
                               FedexJmsVirtualSession session) {
        super(delegateVector, jmsClient);

        logger.info("Constructor called");
        this.session = session;

        baseDistributionIterator = getDistributionIterator();

        if (session.batchSessionFlag) {
            // Bonk the distro iterator index that it uses so that it now uses the one common to all.
            baseDistributionIterator.installIterationIndex(messageHandlerIteratorIndex);
        }

        if (baseDistributionIterator.getForConsumerFlag()) {
            baseDistributionIterator.forageHitTrackingCollection =
                    new ForageHitTrackingCollection(jmsClient.getStarvedConsumerForageTimeout(),
                            session.connection.virtualConnectionStatus,
                            jmsClient.getFxClientJMLDHitMemoryMS()
                    );
        }

        String distroMethod = jmsClient.getLoadDistributionMethod();
        if (distroMethod.equals("RoundRobinWithRandomStart") &&
                !messageHandlerIteratorIndex.randomStartSetFlag) {
            // Initialize the connection counter to a random value based on the time.
            Random random = new Random((new java.util.Date()).getTime());
            baseDistributionIterator.setIterationIndex(random.nextInt(jmsClient.getJmsServAndDestCollection().size()));
            messageHandlerIteratorIndex.randomStartSetFlag = true;
        }

    }

}
