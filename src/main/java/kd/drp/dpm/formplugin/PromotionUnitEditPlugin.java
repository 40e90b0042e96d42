/*
 * Form plugin that adds nothing to what MdrFormPlugin provides.
 */
package kd.drp.dpm.formplugin;

import kd.drp.mdr.formplugin.MdrFormPlugin;

public class PromotionUnitEditPlugin extends MdrFormPlugin {
}
