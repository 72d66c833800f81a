/*
 * Queries and saves ComponentProcessPromotion records, where a promotion counts as open while its
 * dateEnded is null. submitDraftForPromotion relies on getActivePromotionForProcess, so a draft
 * gets a new promotion only when no open one exists for the draft's id as processId.
 */
package com.torrotix.ds.subsys.task.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.DraftComponentProcess;

import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class ComponentProcessPromotionFactory extends DatabaseFactory {

    public ComponentProcessPromotion getProcessPromotionForIdForUpdate(UUID promotionId) {
        return (ComponentProcessPromotion) getEntityForIdWithLock(
            ComponentProcessPromotion.class,
            promotionId,
            "ComponentProcessPromotion");
    }

    public void submitDraftForPromotion(DraftComponentProcess draft) {
        if (!isPromotionPending(draft)) {
            // A draft with an open promotion is refused with a TranslatableException instead of
            // being saved; the check and the save are two separate session calls.
            getSession().save(new ComponentProcessPromotion(draft));
        }
        else {
            throw new TranslatableException(
                "Can't promote new draft while promotion is pending");
        }
    }

    @SuppressWarnings("unchecked")
    public List<ComponentProcessPromotion> getRequestedProcessPromotions() {
        Criteria criteria = getSession().createCriteria(ComponentProcessPromotion.class);
        // Returns every open promotion across all processes, in no stated order.
        criteria.add(Restrictions.isNull("dateEnded"));

        return criteria.list();
    }

    public boolean isPromotionPending(DraftComponentProcess draft) {
        return getActivePromotionForProcess(draft) != null;
    }

    public ComponentProcessPromotion getActivePromotionForProcess(DraftComponentProcess draft) {
        Criteria criteria = getSession().createCriteria(ComponentProcessPromotion.class);
        criteria.add(Restrictions.eq("processId", draft.getId()));
        criteria.add(Restrictions.isNull("dateEnded"));
        // Limiting the query to one row keeps uniqueResult from failing when several open
        // promotions share the process id; it returns null when there are none.
        criteria.setMaxResults(1);

        return (ComponentProcessPromotion) criteria.uniqueResult();
    }
}
