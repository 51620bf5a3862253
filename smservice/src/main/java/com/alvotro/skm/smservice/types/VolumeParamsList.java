/*
 * JAXB writes this as a vol_params_list element with one vol_params child per entry of the live
 * list that the getter returns.
 */
package com.alvotro.skm.smservice.types;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "vol_params_list")
public class VolumeParamsList {
    private List<VolumeParams> params = new ArrayList<VolumeParams>();

    @XmlElement(name = "vol_params")
    public List<VolumeParams> getParams() {
        return params;
    }
}
