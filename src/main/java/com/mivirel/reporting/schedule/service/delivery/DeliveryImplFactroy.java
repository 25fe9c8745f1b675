/*
 * Picks the delivery implementation for a requested delivery type from the SchedulerDelivery beans
 * that Spring injects. The context overload reads the type from a DeliveryOptionContext and
 * delegates to the type overload.
 */
package com.mivirel.reporting.schedule.service.delivery;

import com.mivirel.reporting.schedule.enums.DeliveryType;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeliveryImplFactroy {

    /**
     * Spring fills this list with every SchedulerDelivery bean; if two of them report the same
     * type, the first one in list order wins.
     */
    @Autowired
    private List<SchedulerDelivery> schedulerDeliveryImpls;

    private static final Logger LOGGER = LoggerFactory.getLogger(DeliveryImplFactroy.class);
    public SchedulerDelivery getDeliveryImpl(DeliveryType deliveryType)
            throws UnknownDeliveryTypeException {
        // deliveryType must be non-null because equals is called on it. If no bean reports the
        // type, the method throws UnknownDeliveryTypeException instead of returning null.
        Optional<SchedulerDelivery> deliveryImpl = schedulerDeliveryImpls.stream()
                .filter(impl -> deliveryType.equals(impl.getType())).findFirst();
        if (deliveryImpl.isPresent())
            return deliveryImpl.get();

        throw new UnknownDeliveryTypeException("Unknown delivery type requested!");
    }

    /**
     * Returns SchedulerDelivery instance based on delivery type
     * 
     * @param deliveryOptionContext
     * @return SchedulerDelivery
     * @throws UnknownDeliveryTypeException
     */
    public SchedulerDelivery getDeliveryImpl(DeliveryOptionContext deliveryOptionContext)
            throws UnknownDeliveryTypeException {
        LOGGER.debug("Getting Delivery implementation based on type {}", deliveryOptionContext.getDeliveryType());
        return getDeliveryImpl(deliveryOptionContext.getDeliveryType());
    }
}
