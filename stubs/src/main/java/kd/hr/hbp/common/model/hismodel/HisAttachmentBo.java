/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.common.model.hismodel;

import java.math.*;
import java.util.*;

public class HisAttachmentBo {


}
