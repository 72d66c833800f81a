/*
 * Converts build life labels to JSON and builds new ones from JSON. toJSON writes the build life
 * id, the label name and id, and the user name, plus the assigned date only when one is set; the
 * array form renders each label in turn. createBuildLifeLabel finds or creates the named Label,
 * picks a cascade mode, and lets BuildLife.addLabel make the link.
 */
package com.torrotix.ubuild.web.rest.buildlife.label;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeLabel;
import com.torrotix.ubuild.domain.buildlife.BuildLifeLabelCascade;
import com.torrotix.ubuild.domain.label.Label;
import com.torrotix.ubuild.domain.label.LabelFactory;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.text.DateFormat;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class BuildLifeLabelJSONRenderer extends BaseJSONRenderer {

    public JSONObject toJSON(BuildLifeLabel buildLifeLabel) throws JSONException {
        JSONObject json = new JSONObject();
        DateFormat dateFormatter = DateHelper.getInstance().getLongDateTimeFormat();

        json.put("buildLifeId", buildLifeLabel.getBuildLife().getId());
        json.put("label", buildLifeLabel.getLabel().getName());
        json.put("user", buildLifeLabel.getUser().getName());
        json.put("labelId", buildLifeLabel.getLabel().getId());

        // When a date is set, it is sent twice: once as the raw value and once as text in
        // DateHelper's long date-time format.
        if (buildLifeLabel.getAssignedDate() != null) {
            json.put("assignedDate", buildLifeLabel.getAssignedDate());
            json.put("assignedDateFormat", dateFormatter.format(buildLifeLabel.getAssignedDate()));
        }

        return json;
    }

    public JSONArray toJSON(BuildLifeLabel[] labels) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        // A null array yields an empty JSON array rather than an error.
        if (labels != null) {
            for (BuildLifeLabel label : labels) {
                jsonArray.put(toJSON(label));
            }
        }

        return jsonArray;
    }

    public BuildLifeLabel createBuildLifeLabel(BuildLife buildLife, JSONObject json) throws Exception {
        String labelName = getJSONString(json, "label");
        Label label = LabelFactory.getInstance().restoreForName(labelName);
        // A name with no stored Label makes and stores a new one, so posting any new name also
        // creates the label itself before it is attached.
        if (label == null) {
            // create it if it doesn't exist
            label = new Label(labelName);
            label.store();
        }

        String labelDependencies = optJSONString(json, "labelDependencies");
        // A null "labelDependencies" gives NONE. Any other text must match a BuildLifeLabelCascade
        // constant name exactly, because valueOf throws IllegalArgumentException for anything
        // else.
        BuildLifeLabelCascade dependency = (labelDependencies == null) ? BuildLifeLabelCascade.NONE :
                BuildLifeLabelCascade.valueOf(labelDependencies);
        return buildLife.addLabel(label, dependency);
    }
}
