/*
 * Holds the fixed integer share count for each kind of action, all of them positive. Actions set
 * one of these values, or a multiple of one, as their own share number when they are constructed;
 * for example, AddDiskAction multiplies ADD_DISK by the number of disks it attaches. The class has
 * only constants and no state or behaviour.
 */
package com.solbevo.daas.cloneprep.action;

/**
 * A place to store the reserved 'shares' for/of each action
 */
public class ActionShares {
    public static final int ADD_TO_ADDOMAIN = 5;
    public static final int RESET_ADD_ACCOUNT = 5;
    public static final int RESET_ADD_ACCOUNT_PASSWORD = 5;
    public static final int MOVE_AD_COMPUTER_ACCOUNT = 5;
    public static final int REMOVE_FROM_DOMAIN = 5;
    
    public static final int CREATE_LINKED_CLONE = 10;
    /**
     * A full clone costs 24 times as many shares as a linked clone (240 against 10).
     */
    public static final int CREATE_FULL_CLONE = 240;
    public static final int DESTROY_VM = 10;
    public static final int POWERON_VM = 12;
    public static final int POWEROFF_VM = 12;
    public static final int SHUTDOWN_GUEST = 20;
    public static final int REBOOT_GUEST = 10;
    
    public static final int RESET_VM = 10;

    public static final int SNAPSHOT = 40; 
    
    /**
     * This is charged per disk: AddDiskAction multiplies it by the total number of disks, so two
     * new disks and one existing disk give 2 * 3 = 6 shares.
     */
    public static final int ADD_DISK = 2;
    
    public static final int CONTROL_ENTITY_METHODS = 2;
    
    public static final int RECONFIG_VM = 5;
    public static final int CHECK_KMSERVER = 50;
    /**
     * Together with LOOKUP_INTERNAL_VMS and CHECK_INTERNAL_VM_SWEEPABLE, this is the smallest
     * value here.
     */
    public static final int NO_OP = 1;
    public static final int CREATE_FOLDER = 5;

    public static final int MOVE_TO_FOLDER = 5;
    public static final int TAGGING = 10;
    public static final int ENABLE_CBRC = 500;
    
    public static final int WAIT_FOR_TEMPLATE_READY = 260;
    public static final int WAIT_FOR_REPLICA_READY = 240;
    
    public static final int WAIT_FOR_REPLICA_SYSPREP_CUSTOMIZATION = 150;
    public static final int CUSTOMIZE_VM_ACTION = 5;
    public static final int WAIT_FOR_PARENT_TEMPLATE = 100;
    public static final int WAIT_FOR_CLONE_CUSTOMIZATION = 120;
    public static final int WAIT_FOR_CLONE_SHUTDOWN = 60;
    public static final int ENABLE_FORK_PARENT = 5;
    public static final int CREATE_FORKED_CLONE = 10;
    public static final int CREATE_CLONE_FROM_VM = 30;
    public static final int CREATE_CLONE_FROM_TEMPLATE = 60;
    
    public static final int LOOKUP_INTERNAL_VMS = 1;
    public static final int CHECK_INTERNAL_VM_SWEEPABLE = 1;
    
    public static final int RELOCATE_VM = 10;
    
    // 'placeholder' shares
    public static final int IT_PLACEHOLDER_SHARES = 332; 
    public static final int REPLICA_PLACEHOLDER_SHARES = 540; 
    public static final int PARENT_PLACEHOLDER_SHARES = 165; 
    
    public static final int WAIT_FOR_FC_SYSPREP_CUSTOMIZATION = 360;
    /**
     * This is the largest value in the class, above even the 500 of ENABLE_CBRC.
     */
    public static final int CREATE_SYSPREP_CUSTOMIZED_FULL_CLONE = 600;
    public static final int TRANSFER_FILE_TO_GUEST = 20;
    public static final int START_PROCESS_IN_GUEST = 20;
    
    public static final int CREATE_VM_CONTAINER = 5;
    public static final int DELETE_VM_CONTAINER = 5;

    public static final int LIST_VM = 60;
    public static final int GET_VM_INFO = 35;
    public static final int DELETE_ALL_SNAPSHOTS = 20;
    
    public static final int MOVE_VM_CONTAINER = 10;
    public static final int CREATE_TEMPLATE = 100;
    public static final int DELETE_TEMPLATE = 50;
}
