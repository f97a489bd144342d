// Stand-in for the uni-app SDK's description of a component in a page.
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
