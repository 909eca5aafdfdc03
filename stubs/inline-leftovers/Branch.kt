// Plain stand-in for Branch's integration-validator row item (not in the served io.branch library), used by the
// orphan "more info" dialog of ClickHandler: its detailed message and its more-info link.
package io.branch.referral.validators

class IntegrationValidatorDialogRowItem(val detailedMessage: String, val moreInfoLink: String)
