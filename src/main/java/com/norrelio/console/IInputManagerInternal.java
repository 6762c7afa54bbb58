/*
 * Local service contract reporting whether back was pressed recently.
 */
package com.norrelio.console;

import com.norrelio.adapi.ILocalService;

interface IInputManagerInternal extends ILocalService {
    boolean isBackPressedRecently();
}
